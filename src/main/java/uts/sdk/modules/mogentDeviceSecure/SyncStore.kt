/*
 * Serializes JSON sync requests onto a single shared SQLite database and returns JSON text
 * replies. execute and attentionCursor both open the lazily created helper, wrap its writable
 * database in Database, and hand it to SyncSqlCore. background exposes the same two calls through
 * the SyncBackgroundStore interface. Helper builds the schema, applies the numbered upgrade steps,
 * and refuses downgrades. Corruption raises sync_storage_corrupt instead of deleting the files.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.content.Context
import android.database.Cursor
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.dcloud.uts.toString_number_nullable
import org.json.JSONObject

object SyncStore {
  private var helper: Helper? = null

  @JvmStatic
  @Synchronized fun execute(context: Context, encoded: String): String {
    // The limit is in UTF-8 bytes, not characters, so 2,097,153 two-byte characters already exceed
    // 4 MiB.
    if (encoded.toByteArray(Charsets.UTF_8).size > 4_194_304) {
      throw IllegalArgumentException("sync_request_too_large")
    }
    if (helper == null) {
      helper = Helper(context.applicationContext).apply { setWriteAheadLoggingEnabled(true) }
    }
    val database = helper!!.writableDatabase
    // 320 × 1,048,576 = 335,544,320 bytes; SQLite rejects writes that would grow the file past
    // this.
    database.setMaximumSize(320L * 1_048_576L)
    // Only IllegalArgumentException becomes an {ok:false, code} reply. A message like "sync_quota"
    // is kept, while "Sync-Error" or a null message becomes sync_invalid_request. Any other
    // exception, including a JSON parse error, propagates to the caller.
    val response = try {
      val api = SyncSqlApi(SyncSqlCore(Database(database)))
      api.execute(JSONObject(encoded))
    } catch (error: IllegalArgumentException) {
      // Only well-formed sync error codes are passed back to the caller.
      JSONObject().put("ok", false).put(
        "code",
        error.message?.takeIf { Regex("sync_[a-z_]{1,60}").matches(it) } ?: "sync_invalid_request"
      )
    }
    return response.toString()
  }

  @JvmStatic
  @Synchronized fun attentionCursor(context: Context, host: String): String? {
    if (helper == null) {
      helper = Helper(context.applicationContext).apply { setWriteAheadLoggingEnabled(true) }
    }
    return SyncSqlCore(Database(helper!!.writableDatabase)).attentionCursor(host)
  }

  /**
   * Each call round-trips through JSON text, so background requests get the same size check and
   * lock.
   */
  fun background(context: Context): SyncBackgroundStore = object : SyncBackgroundStore {
    override fun execute(request: JSONObject): JSONObject = JSONObject(SyncStore.execute(context, request.toString()))

    override fun attentionCursor(host: String): String? = SyncStore.attentionCursor(context, host)
  }

  /**
   * File.length() gives 0 when the file is missing; the write-ahead log file beside it is not
   * counted.
   */
  @JvmStatic
  fun fileBytes(context: Context): Long = context.getDatabasePath("mogent-sync-v1.db").length()

  private class Database(private val db: SQLiteDatabase) : SyncDatabase {
    override fun exec(sql: String, args: List<Any?>) {
      db.execSQL(sql, args.toTypedArray())
    }

    override fun query(sql: String, args: List<Any?>): List<Map<String, Any?>> {
      // rawQuery binds only strings, so each argument is turned into text and null becomes an
      // empty string.
      db.rawQuery(sql, args.map { if (it == null) "" else it.toString_number_nullable(10) ?: "" }.toTypedArray()).use { cursor ->
        val rows = mutableListOf<Map<String, Any?>>()
        while (cursor.moveToNext()) {
          val row = linkedMapOf<String, Any?>()
          for (index in 0 until cursor.columnCount) {
            // Values keep their SQLite storage class; anything that is not null, integer or float,
            // blobs included, is read as a string.
            row[cursor.getColumnName(index)] = when (cursor.getType(index)) {
              Cursor.FIELD_TYPE_NULL -> null
              Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
              Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
              else -> cursor.getString(index)
            }
          }
          rows.add(row)
        }
        return rows
      }
    }

    override fun begin() { db.beginTransaction() }

    // Marking success before endTransaction is what makes the transaction commit rather than roll
    // back.
    override fun commit() {
      db.setTransactionSuccessful()
      db.endTransaction()
    }

    override fun rollback() {
      // Ending a transaction that was never marked successful discards its changes; the check
      // makes a rollback with no open transaction a no-op.
      if (db.inTransaction()) db.endTransaction()
    }
  }

  /**
   * Closes the corrupt database without deleting its files and fails with sync_storage_corrupt.
   */
  class PreserveCorruptionHandler : DatabaseErrorHandler {
    /**
     * Errors from close are ignored so that the sync_storage_corrupt failure always reaches the
     * caller.
     */
    override fun onCorruption(db: SQLiteDatabase) {
      try {
        db.close()
      } catch (_: Exception) {
      }
      throw IllegalStateException("sync_storage_corrupt")
    }
  }

  private class Helper(context: Context) : SQLiteOpenHelper(
    context, "mogent-sync-v1.db", null, 5, PreserveCorruptionHandler()
  ) {
    override fun onCreate(db: SQLiteDatabase) {
      SyncSqlCore.SCHEMA.forEach(db::execSQL)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
      // Only stepping from 1–4 up to 5 is supported.
      if (oldVersion !in 1..4 || newVersion != 5) {
        throw IllegalStateException("sync_schema_unsupported")
      }
      // Steps are cumulative and run in order; for example, from version 2 the V3, V4 and V5 steps
      // run.
      if (oldVersion < 2) SyncSqlCore.UPGRADE_V2.forEach(db::execSQL)
      if (oldVersion < 3) SyncSqlCore.UPGRADE_V3.forEach(db::execSQL)
      if (oldVersion < 4) SyncSqlCore.UPGRADE_V4.forEach(db::execSQL)
      if (oldVersion < 5) SyncSqlCore.UPGRADE_V5.forEach(db::execSQL)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
      throw IllegalStateException("sync_schema_unsupported")
    }
  }
}
