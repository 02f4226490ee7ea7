/*
 * Keyset position for DraftSqlCore.list: the updated time and id of the last draft on a page.
 */
package uts.sdk.modules.mogentDeviceSecure

data class DraftCursor(val updated: Long, val id: String)
