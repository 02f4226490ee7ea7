/*
 * Describes where a draft belongs and validates every field before producing its canonical key,
 * which is a JSON array of the five fields in fixed order.
 */
package uts.sdk.modules.mogentDeviceSecure

import org.json.JSONArray

data class DraftTarget(
  val kind: String,
  val provider: String,
  val nativeHost: String,
  val target: String,
  val sourceId: String,
) {
  fun canonical(): String {
    require(kind in setOf("chat", "create"))
    require(Regex("[A-Za-z0-9_-]{1,150}").matches(sourceId)) { "draft_source_required" }
    for (value in listOf(provider, nativeHost, target, sourceId)) require(value.length in 1..512)
    return JSONArray(listOf(kind, provider, nativeHost, target, sourceId)).toString()
  }
}
