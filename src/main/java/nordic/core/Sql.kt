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

fun Sql.one(sql: String, vararg args: Any?): Row? = rows(sql, *args).firstOrNull()

@JvmName("oneRow")
fun one(sql: Sql, query: String, vararg args: Any?): Row? = sql.one(query, *args)

fun Sql.initializeSchemaV1(loadSchema: () -> String) {
    exec("PRAGMA synchronous = FULL")
    check(one("PRAGMA synchronous")?.int("synchronous") == 2) { "FULL synchronization required" }
    // Foreign keys are checked but never enabled here, so the connection must already have them
    // on.
    check(one("PRAGMA foreign_keys")?.int("foreign_keys") == 1) { "Foreign keys required" }
    transaction {
        when (val version = one("PRAGMA user_version")!!.int("user_version")) {
            0 -> {
                check(one("""
                    SELECT name FROM sqlite_master
                    WHERE name NOT GLOB 'sqlite_*' AND name <> 'android_metadata' LIMIT 1
                    """.trimIndent()) == null) { "Refusing to initialize a nonempty unversioned database" }
                // The script itself must set user_version to 1, which the next check confirms.
                for (statement in schemaBody(loadSchema())) exec(statement)
                check(one("PRAGMA user_version")!!.int("user_version") == 1) { "Missing v1 stamp" }
            }
            1 -> Unit
            else -> error("Unsupported Nordic database version: $version")
        }
        check(one("SELECT singleton FROM console WHERE singleton = 1") != null) { "Missing console" }
    }
}

// Splits the schema script into statements, dropping "--" comments and the
// leading pragma/BEGIN and trailing COMMIT wrapper.
private fun schemaBody(script: String): List<String> {
    val statements = script.lineSequence()
        .joinToString("\n") { it.substringBefore("--") }
        .split(';')
        .map(String::trim)
        .filter(String::isNotEmpty)
    check(statements.take(3) == listOf("PRAGMA foreign_keys = ON", "PRAGMA synchronous = FULL", "BEGIN"))
    check(statements.last() == "COMMIT")
    // Index 3 skips the checked wrapper, and the exclusive end drops the final COMMIT.
    return statements.subList(3, statements.lastIndex)
}
