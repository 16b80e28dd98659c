/*
 * Implements Sql on a platform SQLite database, held either in memory or in a private file, and
 * throws on corruption instead of letting the platform recover. Construction enables foreign keys
 * and applies the version-one schema read from assets, and it closes the database if either step
 * fails. Statements, queries and transactions are all synchronized on the instance. Arguments are
 * bound by position starting at one, and query rows come back as maps from column name to Long,
 * Double, String, ByteArray or null.
 */
package com.elteren.nordic.shell

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteProgram
import nordic.core.Row
import nordic.core.Sql
import nordic.core.initializeSchemaV1

/** Low-level wrapper around the platform database. */
class AndroidSql(context: Context, memory: Boolean = false) : Sql {
  private val db =
    if (memory) SQLiteDatabase.create(null)
    else
      context.openOrCreateDatabase(
        "nordic.db",
        Context.MODE_PRIVATE,
        null,
      ) { throw SQLiteDatabaseCorruptException("Corrupt Nordic database") }
  init {
    try {
      db.setForeignKeyConstraintsEnabled(true)
      initializeSchemaV1 {
        context.assets.open("schema-v1.sql").bufferedReader().use { it.readText() }
      }
    } catch (error: Throwable) { close(); throw error }
  }
  val isOpen get() = db.isOpen
  private fun bind(program: SQLiteProgram, args: Array<out Any?>) =
    args.forEachIndexed { i, v -> DatabaseUtils.bindObjectToProgram(program, i + 1, v) }
  @Synchronized override fun exec(sql: String, vararg args: Any?): Int =
    db.compileStatement(sql).use { bind(it, args); it.executeUpdateDelete() }
  @Synchronized override fun rows(sql: String, vararg args: Any?): List<Row> =
    db.rawQueryWithFactory(
      SQLiteDatabase.CursorFactory { _, driver, editTable, query ->
        bind(query, args)
        // Arguments are bound here because rawQueryWithFactory is passed no selection args.
        SQLiteCursor(driver, editTable, query)
      }, sql, null, "",
    ).use { c ->
      val names = c.columnNames
      buildList {
        while (c.moveToNext())
          add(
            Row(
              names.indices.associate { i ->
                names[i] to
                  when (c.getType(i)) {
                    Cursor.FIELD_TYPE_NULL -> null
                    Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                    Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                    Cursor.FIELD_TYPE_STRING -> c.getString(i)
                    Cursor.FIELD_TYPE_BLOB -> c.getBlob(i)
                    else -> error("Unknown SQLite type for ${names[i]}")
                  }
              }
            )
          )
      }
    }
  @Synchronized override fun <T> transaction(block: () -> T): T {
    // A nested call is refused rather than joined, so a block must never call transaction again.
    check(!db.inTransaction()) { "Nested transaction" }
    db.beginTransaction()
    return try {
      block().also { db.setTransactionSuccessful() }
    } finally {
      // If ending the transaction fails, the connection is closed, so isOpen reports false
      // afterwards.
      try { db.endTransaction() } catch (error: Throwable) { close(); throw error }
    }
  }
  @Synchronized override fun close() { if (db.isOpen) db.close() }
}
