/*
 * Names the owner of a set of drafts: the paired Host, keyed by its host id and store id as the
 * sync store keys a host. canonical validates both fields and gives the identity that DraftSqlCore
 * hashes into the scope id, a JSON array of the two fields in fixed order. origin is not part of
 * the identity; it is stored as the scope's last_origin.
 */
package uts.sdk.modules.mogentDeviceSecure

import org.json.JSONArray

data class DraftScope(
  val hostId: String,
  val storeId: String,
  val origin: String,
) {
  fun canonical(): String {
    require(Regex("[A-Za-z0-9_-]{1,150}").matches(hostId)) { "draft_host_required" }
    require(storeId.length in 1..512)
    return JSONArray(listOf(hostId, storeId)).toString()
  }
}
