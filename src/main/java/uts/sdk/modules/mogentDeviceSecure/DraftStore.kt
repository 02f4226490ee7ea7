/*
 * Runs JSON-encoded draft requests against one app-wide SQLite database. execute builds the open
 * helper once from the application context. On each call it opens the writable database, wraps it
 * in the DraftDatabase adapter, passes the parsed request through DraftSqlCore and DraftSqlApi,
 * and returns the result as text. The object's lock makes requests run one at a time and guards
 * the shared helper.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.content.Context
import android.database.Cursor
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.dcloud.uts.toString
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

internal object DraftStore {
  private var helper: Helper? = null
  @Synchronized
  @Throws(JSONException::class)
  @JvmStatic fun execute(context: Context, encoded: String): String {
    // The limit is counted in UTF-8 bytes, not characters: 200000 three-byte characters make
    // 600000 bytes and are rejected, even though the string's length is below 524288.
    if (encoded.toByteArray(Charsets.UTF_8).size > 524288) throw IllegalArgumentException("draft_request_too_large")
    if (helper === null) {
      val newHelper = Helper(context.getApplicationContext())
      // Set before the first open so that the database is opened in write-ahead mode.
      newHelper.setWriteAheadLoggingEnabled(true)
      helper = newHelper
    }
    val database = helper!!.getWritableDatabase()
    database.setMaximumSize(536870912L)
    val core = DraftSqlCore(Database(database))
    val result = DraftSqlApi(core).execute(JSONObject(encoded))
    return result.toString()
  }
  /**
   * Closes the damaged handle, ignoring any error from close, and then throws
   * draft_storage_corrupt rather than recreating the database.
   */
  class PreserveCorruptionHandler : DatabaseErrorHandler {
    override fun onCorruption(db: SQLiteDatabase) {
      try {
        db.close()
      } catch (_: Exception) {}
      throw IllegalStateException("draft_storage_corrupt")
    }
  }
  private class Helper(context: Context) : SQLiteOpenHelper(context, "mogent-draft-v1.db", null, 2, PreserveCorruptionHandler()) {
    override fun onCreate(db: SQLiteDatabase) {
      for (statement in DraftSqlCore.SCHEMA) db.execSQL(statement)
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
      if (oldVersion != 1 || newVersion != 2) throw IllegalArgumentException("draft_schema_unsupported")
      // Reads the live schema so that each ALTER runs only when its column is missing, which keeps
      // a repeated upgrade from failing.
      fun hasColumn(table: String, column: String): Boolean {
        db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
          while (cursor.moveToNext()) if (cursor.getString(cursor.getColumnIndexOrThrow("name")) == column) return true
        }
        return false
      }
      if (!hasColumn("draft_scopes", "lock_generation")) db.execSQL("ALTER TABLE draft_scopes ADD COLUMN lock_generation INTEGER NOT NULL DEFAULT 0")
      if (!hasColumn("drafts", "identity_version")) db.execSQL("ALTER TABLE drafts ADD COLUMN identity_version INTEGER NOT NULL DEFAULT 1")
      db.execSQL("CREATE TABLE IF NOT EXISTS draft_access(scope TEXT NOT NULL,target TEXT NOT NULL,lock_generation INTEGER NOT NULL,PRIMARY KEY(scope,target))")
      // Every scope is locked again after the migration.
      db.execSQL("UPDATE draft_scopes SET locked=1,lock_generation=lock_generation+1")
    }
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
      throw IllegalStateException("draft_schema_unsupported")
    }
  }
  private class Database(private val db: SQLiteDatabase) : DraftDatabase {
    override fun exec(sql: String, args: List<Any?>) {
      db.execSQL(sql, args.toTypedArray())
    }
    override fun query(sql: String, args: List<Any?>): List<Map<String, Any?>> {
      // Query arguments are bound as strings; null becomes an empty string.
      val text = args.map { it?.toString(10) ?: "" }
      val rows = mutableListOf<MutableMap<String, Any?>>()
      db.rawQuery(sql, text.toTypedArray()).use { cursor ->
        while (cursor.moveToNext()) {
          val row = mutableMapOf<String, Any?>()
          for (index in 0 until cursor.getColumnCount()) {
            // Values keep their stored type: Long for integers, Double for reals, and getString
            // for anything else.
            row[cursor.getColumnName(index)] = when (cursor.getType(index)) {
              Cursor.FIELD_TYPE_NULL -> null
              Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
              Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
              else -> cursor.getString(index)
            }
          }
          rows.add(row)
        }
      }
      return rows
    }
    override fun begin() { db.beginTransaction() }
    /**
     * commit marks success before ending the transaction, so changes are kept. rollback ends
     * without that mark and only inside a transaction, so calling it after a commit does nothing.
     */
    override fun commit() { db.setTransactionSuccessful(); db.endTransaction() }
    override fun rollback() { if (db.inTransaction()) db.endTransaction() }
  }
}
