/*
 * Abstracts the SQL store behind DraftSqlCore with explicit transactions; query returns each row as
 * a column-name map. DraftStore adapts an SQLiteDatabase to it.
 */
package uts.sdk.modules.mogentDeviceSecure

interface DraftDatabase {
  fun exec(sql: String, args: List<Any?>)
  fun query(sql: String, args: List<Any?> = emptyList()): List<Map<String, Any?>>
  fun begin()
  fun commit()
  fun rollback()
}
