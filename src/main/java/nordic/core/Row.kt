/*
 * Holds one result row; typed getters cast directly and throw on missing or mismatched values.
 */
package nordic.core

class Row(private val values: Map<String, Any?>) {
    operator fun get(key: String): Any? = values[key]
    fun str(key: String): String = get(key) as String
    fun long(key: String): Long = get(key) as Long
    fun int(key: String): Int = long(key).toInt()
    fun bytes(key: String): ByteArray = get(key) as ByteArray
}
