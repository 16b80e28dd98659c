/*
 * Database access: statements, row queries and transactions returning the block's value.
 */
package nordic.core

import java.io.Closeable

interface Sql : Closeable {
    fun exec(sql: String, vararg args: Any?): Int
    fun rows(sql: String, vararg args: Any?): List<Row>
    fun <T> transaction(block: () -> T): T
}
