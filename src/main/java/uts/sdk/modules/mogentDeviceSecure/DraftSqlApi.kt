/*
 * Validates JSON draft requests and dispatches each operation to DraftSqlCore; the core's result
 * is converted back to JSON and marked with `ok: true`. A scope travels as
 * {hostId, storeId, origin}, a target as {kind, provider, nativeHost, target, sourceId}. The
 * helpers check type and length, and 64-hex for fingerprints and cursor ids; the shapes of request
 * ids, states and legacy keys are left to the core's checks.
 */
package uts.sdk.modules.mogentDeviceSecure

import kotlin.math.abs
import kotlin.math.floor
import org.json.JSONObject

class DraftSqlApi(val core: DraftSqlCore) {

  /**
   * For example, bad("expected") throws with the message "draft_invalid_expected". The core's own
   * codes are thrown by the core and pass through unchanged.
   */
  private fun bad(field: String): Nothing {
    throw IllegalArgumentException("draft_invalid_$field")
  }

  /**
   * Only a real JSON string of at most max chars passes; a missing key fails.
   */
  private fun str(json: JSONObject, key: String, max: Int = 512): String {
    val value = json.opt(key)
    if (value is String && value.length <= max) return value
    bad(key)
  }

  private fun hex(json: JSONObject, key: String): String {
    val value = str(json, key, 64)
    if (!HEX64.matches(value)) bad(key)
    return value
  }

  /**
   * Absent or false gives false; any value other than a JSON boolean fails.
   */
  private fun flag(json: JSONObject, key: String): Boolean {
    if (!json.has(key)) return false
    val value = json.opt(key)
    if (value is Boolean) return value
    bad(key)
  }

  /**
   * A whole, non-negative number up to 2^53−1, as in SyncSqlApi; 1.5, -1 and "1" fail.
   */
  private fun long_(json: JSONObject, key: String): Long {
    val value = json.opt(key)
    if (value !is Number) bad(key)
    val raw = value.toDouble()
    if (!abs(raw).isFinite() || raw < 0 || raw > 9_007_199_254_740_991.0 || raw != floor(raw)) bad(key)
    return value.toLong()
  }

  private fun optLong(json: JSONObject, key: String): Long? =
    if (json.has(key) && !json.isNull(key)) long_(json, key) else null

  private fun obj(json: JSONObject, key: String): JSONObject {
    val value = json.opt(key)
    if (value is JSONObject) return value
    bad(key)
  }

  private fun present(json: JSONObject, key: String) = json.has(key) && !json.isNull(key)

  private fun scope(json: JSONObject, key: String = "scope"): DraftScope =
    obj(json, key).let { DraftScope(str(it, "hostId", 150), str(it, "storeId"), str(it, "origin")) }

  private fun target(json: JSONObject, key: String = "target"): DraftTarget =
    obj(json, key).let { DraftTarget(str(it, "kind", 16), str(it, "provider"), str(it, "nativeHost"), str(it, "target"), str(it, "sourceId")) }

  private fun cursor(json: JSONObject): DraftCursor = obj(json, "after").let { DraftCursor(long_(it, "updated"), hex(it, "id")) }

  /**
   * The body may be as long as a request; its UTF-8 limit is the core's check (draft_too_large).
   */
  private fun body(json: JSONObject): String = str(json, "body", 524288)

  /**
   * Results that are not maps go under a named key, so every reply is an object that can carry
   * the ok flag. An unknown op throws bad("op").
   */
  fun execute(r: JSONObject): JSONObject {
    val op = str(r, "op", 32)
    val out: Map<String, Any?> = when (op) {
      "register" -> mapOf("scopeId" to core.register(scope(r)))
      "metadata" -> core.metadata(scope(r))
      "lock" -> core.lock(scope(r)).let { emptyMap() }
      "authorizeTarget" -> core.authorizeTarget(scope(r), target(r), optLong(r, "expectedLock")).let { emptyMap() }
      "save" -> mapOf("generation" to core.save(scope(r), target(r), long_(r, "expected"), body(r), long_(r, "now"), flag(r, "bound")))
      "read" -> mapOf("draft" to core.read(scope(r), target(r), flag(r, "bound")))
      "delete" -> mapOf("generation" to core.delete(scope(r), target(r), long_(r, "expected"), long_(r, "now")))
      "list" -> mapOf("items" to core.list(if (present(r, "scope")) scope(r) else null, if (present(r, "after")) cursor(r) else null))
      "prepare" -> core.prepare(scope(r), target(r), long_(r, "expected"), str(r, "requestId", 150)).let { emptyMap() }
      "resolve" -> core.resolve(scope(r), str(r, "requestId", 150), str(r, "state", 16),
        if (present(r, "boundTarget")) target(r, "boundTarget") else null).let { emptyMap() }
      // Without a scope and target only an unclaimed marker is recorded.
      "migrate" -> mapOf("state" to core.migrate(str(r, "key", 4096), hex(r, "fingerprint"),
        if (present(r, "scope")) scope(r) else null, if (present(r, "target")) target(r) else null, body(r), long_(r, "now")))
      "claim" -> mapOf("state" to core.claim(str(r, "key", 4096), hex(r, "fingerprint"), scope(r), target(r), body(r), long_(r, "now")))
      "migrationCandidates" -> mapOf("items" to core.migrationCandidates())
      "verifyMigrationCopy" -> mapOf("verified" to core.verifyMigrationCopy(str(r, "key", 4096), hex(r, "fingerprint"), scope(r), target(r)))
      "unclaimed" -> mapOf("items" to core.unclaimed(if (present(r, "after")) str(r, "after", 4096) else ""))
      "migrationRemoved" -> core.migrationRemoved(str(r, "key", 4096), hex(r, "fingerprint")).let { emptyMap() }
      else -> bad("op")
    }
    return (SyncSqlApi.toJson(out) as JSONObject).put("ok", true)
  }

  companion object {
    private val HEX64 = Regex("[0-9a-f]{64}")
  }
}
