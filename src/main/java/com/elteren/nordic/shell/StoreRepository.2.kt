/*
 * Helpers that read and check Store responses: they read a bounded body as UTF-8 while watching
 * for thread interruption, format bytes as hex, parse strict Base64 and P-256 public keys, and
 * pick out strong ETags. The parsers throw on rejected input.
 */
package com.elteren.nordic.shell

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import javax.net.ssl.HttpsURLConnection

private const val MAX_CATALOG = 1024 * 1024

private const val ORIGIN = "https://store.example"

// Order of the NIST P-256 curve, used to recognise accepted public keys.
private val P256_ORDER = BigInteger(
    "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551",
    16,
)

// A strong (non-weak) quoted ETag of printable ASCII without inner quotes.
internal val strongTag = Regex("\"[!#-~]{1,128}\"")

internal val catalogFiles = Any()

internal fun ByteArray.hex(): String = buildString(size * 2) {
    for (byte in this@hex) {
        // Infix `and` and `shr` group left to right, so this is the high nibble; byte -1 becomes
        // 255, then "ff".
        append("0123456789abcdef"[byte.toInt() and 255 shr 4])
        append("0123456789abcdef"[byte.toInt() and 15])
    }
}

/**
 * Lets long reads stop with InterruptedException once the thread is interrupted.
 */
fun checkStoreActive() {
    if (Thread.currentThread().isInterrupted) throw InterruptedException()
}

internal fun InputStream.boundedText(limit: Int): String {
    val data = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        checkStoreActive()
        // Read at most one byte past the limit so an oversized response is detected.
        val bytes = read(buffer, 0, minOf(buffer.size, limit - data.size() + 1))
        if (bytes < 0) break
        // Because each read may go one byte past the limit, a body of exactly `limit` bytes passes
        // and `limit + 1` bytes fail here.
        if (data.size() + bytes > limit) throw StoreError("The Store response is too large.")
        data.write(buffer, 0, bytes)
    }
    // Malformed UTF-8 throws instead of being replaced.
    return data.toByteArray().decodeToString(throwOnInvalidSequence = true)
}

// Only accepts canonical Base64 that re-encodes to exactly the same text.
internal fun decodeBase64(encoded: String): ByteArray {
    val decoded = Base64.decode(encoded, Base64.NO_WRAP)
    require(Base64.encodeToString(decoded, Base64.NO_WRAP) == encoded)
    return decoded
}

internal fun publicKey(encoded: String): ByteArray {
    val bytes = decodeBase64(encoded)
    val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(bytes))
    // Comparing the re-encoded key with the input rejects alternative encodings of the same key.
    require(key is ECPublicKey && key.params.order == P256_ORDER && key.encoded.contentEquals(bytes))
    return bytes
}

/**
 * Returns null when the header is missing or is a weak "W/" tag.
 */
internal fun HttpsURLConnection.etag(): String? =
    getHeaderField("ETag")?.takeIf(strongTag::matches)
