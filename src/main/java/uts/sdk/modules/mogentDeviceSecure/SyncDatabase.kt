/*
 * Abstracts a SQL store with explicit transactions; query returns each row as a column-name map.
 */
package uts.sdk.modules.mogentDeviceSecure

interface SyncDatabase {
    fun begin()
    fun commit()
    fun rollback()
    fun exec(sql: String, args: List<Any?> = emptyList())
    fun query(sql: String, args: List<Any?> = emptyList()): List<Map<String, Any?>>
}
