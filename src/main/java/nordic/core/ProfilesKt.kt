/*
 * Validates a rider display name and returns its trimmed form or null. The trimmed name must be 1
 * to 48 UTF-16 chars long, contain no ISO control character and contain at least one character
 * matched by riderNameBase.
 */
@file:JvmName("ProfilesKt")

package nordic.core

import kotlin.text.Regex

const val MAX_RIDER_NAME_LENGTH = 48

/**
 * Matches any character other than separators, combining marks, format controls,
 * surrogates, Hangul fillers and Braille Blank; a name needs at least one such character.
 */
private val riderNameBase = Regex("[^\\p{Z}\\p{M}\\p{Cf}\\p{Cs}\\u115F\\u1160\\u3164\\uFFA0\\u2800]")

fun riderNameOrNull(raw: String?): String? {
    if (raw == null) return null
    val value = raw.trim()
    if (value.length !in 1..MAX_RIDER_NAME_LENGTH) return null
    if (value.any { it.isISOControl() }) return null
    if (!riderNameBase.containsMatchIn(value)) return null
    return value
}
