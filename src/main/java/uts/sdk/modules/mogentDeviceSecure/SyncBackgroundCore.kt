/*
 * Holds the decision logic for a background sync of attention items. It checks stored credential
 * and pairing documents, picks a LAN endpoint or remote hostname, pages attention data from a host
 * into a local store, and decides which reminders to post and how. The store and the remote side
 * are reached only through execute(JSONObject) and call(name, JSONObject). pullAttentionStats
 * writes pages with applyAttention, pendingReminders reads open rows back with listAttention and
 * skips rows with notifiedAt set, and markNotified asks the store to record notifiedAt.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.app.ActivityManager
import android.app.job.JobInfo
import android.media.AudioManager
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object SyncBackgroundCore {
  const val JOB_NETWORK_ANY = JobInfo.NETWORK_TYPE_ANY
  const val REMINDER_CHANNEL = "mogent-needs-you-v3"
  const val FINISHED_CHANNEL = "mogent-run-finished-v1"
  /**
   * 30 minutes in milliseconds: a finished or error row discovered longer ago than this before
   * `now` is not reminded.
   */
  const val FINISHED_FRESH_MS: Long = 30 * 60 * 1000

  /**
   * Page budgets: a normal pull fetches at most 5 pages of 100, so up to 500 items; a metered pull
   * fetches one page of 50.
   */
  private const val MAX_PAGES = 5
  private const val PAGE_LIMIT = 100
  private const val METERED_PAGES = 1
  private const val METERED_LIMIT = 50
  private const val REMINDER_LIMIT = 20

  private val REMOTE_KEY = Regex("mgt-[a-f0-9]{56}")
  private val REMOTE_HOST = Regex("[a-f0-9]{32}")
  private val REMOTE_PIN = Regex("[a-f0-9]{64}")
  private val REMOTE_HOSTNAME = TunnelConfig.HOSTNAME
  /**
   * Groups 1 to 4 capture the octets and group 5 the port; only the digit count is checked here,
   * and privateLan checks the numeric ranges.
   */
  private val LAN_ENDPOINT = Regex("https://(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3}):(\\d{1,5})/?")

  data class PullStats(
    val pages: Int,
    val items: Int,
    val applied: Int,
    val unknown: Int,
    val restarted: Boolean,
    val cursorAdvanced: Boolean,
  )

  /** The job has to be rebuilt unless it is already scheduled with JOB_NETWORK_ANY. */
  fun jobNeedsUpdate(pendingNetworkType: Int?): Boolean {
    // A null (no pending job) also returns true, so a missing job is always rebuilt.
    return pendingNetworkType != JOB_NETWORK_ANY
  }

  /** Resolve a remote-transport stored-credential entry to its hostname, or
    * null when anything is off. Every field is validated so a tampered or
    * truncated credential never yields an unexpected request target. */
  fun remoteFor(raw: String?, key: String, hostId: String, pin: String): String? {
    // The identifiers are checked against their patterns before any JSON is parsed, and a hostname
    // is returned only when every later check also passes.
    if (raw == null) return null
    if (!REMOTE_KEY.matches(key)) return null
    if (!REMOTE_HOST.matches(hostId)) return null
    if (!REMOTE_PIN.matches(pin)) return null
    return try {
      val entry = JSONObject(raw).optJSONObject(key) ?: return null
      val hostname = entry.optString("hostname")
      if (entry.optString("hostId") != hostId) return null
      if (entry.optString("pin") != pin) return null
      // optBoolean defaults to false, so an entry without `ready` is rejected.
      if (!entry.optBoolean("ready")) return null
      if (!REMOTE_HOSTNAME.matches(hostname)) return null
      hostname
    } catch (_: Exception) {
      null
    }
  }

  private fun privateLan(url: String): Boolean {
    val match = LAN_ENDPOINT.matchEntire(url) ?: return false
    // groupValues[0] is the whole match, so dropping it leaves four octets then the port; at most
    // five digits each, so toInt cannot overflow.
    val parts = match.groupValues.drop(1).map { it.toInt() }
    if (parts.take(4).any { it > 255 }) return false
    if (parts[4] < 1 || parts[4] > 65535) return false
    val a = parts[0]
    val b = parts[1]
    return a == 10 ||
      (a == 172 && b in 16..31) ||
      (a == 192 && b == 168)
  }

  /** Resolve the freshest private-LAN endpoint: the paired endpoint plus up to
    * four of the credential's endpoints[], choosing the private https URL with
    * the newest okAt (compared against pairedOkAt). Falls back to `paired`
    * whenever the credential does not validate. */
  fun lanFor(raw: String?, key: String, hostId: String, pin: String, paired: String): String {
    if (raw == null) return paired
    if (!REMOTE_KEY.matches(key)) return paired
    if (!REMOTE_HOST.matches(hostId)) return paired
    if (!REMOTE_PIN.matches(pin)) return paired
    return try {
      val entry = JSONObject(raw).optJSONObject(key) ?: return paired
      if (entry.optString("hostId") != hostId) return paired
      if (entry.optString("pin") != pin) return paired
      var best = paired
      // An endpoint must be strictly newer than the best so far, so a tie keeps `paired`; with
      // pairedOkAt 100 and endpoints at 150 then 120, the first wins and the second loses to 150.
      var bestOkAt = entry.optLong("pairedOkAt", 0)
      val endpoints = entry.optJSONArray("endpoints")
      if (endpoints != null) {
        var i = 0
        // Only the first four array slots are examined, null or invalid slots included.
        while (i < minOf(endpoints.length(), 4)) {
          val obj = endpoints.optJSONObject(i)
          if (obj != null) {
            // The trailing slash is stripped before the check, so a chosen endpoint comes back
            // without it while `paired` is returned exactly as given.
            val url = obj.optString("url").removeSuffix("/")
            val okAt = obj.optLong("okAt", 0)
            if (privateLan(url) && okAt > bestOkAt) {
              best = url
              bestOkAt = okAt
            }
          }
          i++
        }
      }
      best
    } catch (_: Exception) {
      paired
    }
  }

  /** Error codes that mean the pairing is no longer trusted. */
  val TRUST_LOST_CODES: Set<String> = setOf("trust_device_revoked", "trust_access_denied")

  fun trustLost(code: String?): Boolean {
    return code != null && TRUST_LOST_CODES.contains(code)
  }

  /** A lost approval is skipped while its stored digest still matches; a
    * changed digest is a new approval and surfaces normally. */
  fun skipLost(lost: Map<String, String>, key: String, approvalDigest: String): Boolean {
    // A key with no stored digest gives null, which never equals the digest, so unseen approvals
    // are never skipped.
    return lost[key] == approvalDigest
  }

  private val KEY = Regex("mgt-[a-f0-9]{56}")
  private val HOST32 = Regex("[a-f0-9]{32}")
  private val HEX64_ID = Regex("[a-f0-9]{64}")

  /** Parse a stored-credentials registry document into well-formed
    * (key, hostId) pairs, reading at most 32 devices. Malformed identifiers
    * are dropped; any parse error or unknown version yields an empty list. */
  fun parseRegistry(raw: String?): List<Pair<String, String>> {
    if (raw == null) return emptyList()
    return try {
      val doc = JSONObject(raw)
      // optInt returns 0 for a missing version, so it is rejected like any other version.
      if (doc.optInt("version") != 1) return emptyList()
      val devices = doc.optJSONArray("devices") ?: return emptyList()
      val out = ArrayList<Pair<String, String>>()
      var i = 0
      // The cap counts slots, not valid devices, so malformed entries still use up the 32 reads.
      while (i < minOf(devices.length(), 32)) {
        val obj = devices.optJSONObject(i)
        if (obj != null) {
          val key = obj.optString("key")
          val hostId = obj.optString("hostId")
          if (KEY.matches(key) && HOST32.matches(hostId)) {
            out.add(key to hostId)
          }
        }
        i++
      }
      out
    } catch (_: Exception) {
      emptyList()
    }
  }

  /** Classify a stored pairing document. A healthy one has version 1, state
    * approved, the expected hostId, 64-hex pin and deviceId, and an https
    * endpoint; only then is `ok` returned. */
  fun pairingCheck(raw: String?, hostId: String): String {
    // The checks run in order, so a document that is not approved reports trust_not_approved even
    // if its identity fields are also wrong.
    if (raw == null) return "trust_not_approved"
    return try {
      val doc = JSONObject(raw)
      if (doc.optInt("version") != 1) return "trust_not_approved"
      if (doc.optString("state") != "approved") return "trust_not_approved"
      if (doc.optString("hostId") != hostId) return "trust_invalid_identity"
      if (!HEX64_ID.matches(doc.optString("pin"))) return "trust_invalid_identity"
      if (!HEX64_ID.matches(doc.optString("deviceId"))) return "trust_invalid_identity"
      if (!doc.optString("endpoint").startsWith("https://")) return "trust_invalid_identity"
      "ok"
    } catch (_: Exception) {
      "trust_invalid_identity"
    }
  }

  private val REMINDER_HOST = Regex("[A-Za-z0-9_-]{1,150}")
  private val REMINDER_HEX64 = Regex("[0-9a-f]{64}")

  /** Gate checked before a reminder is posted. Returns the machine-readable
    * failure name, or "" when the post may proceed. */
  fun postFailure(host: String, itemId: String, conversationId: String, permission: String): String {
    if (!REMINDER_HOST.matches(host)) return "host_invalid"
    if (!REMINDER_HEX64.matches(itemId)) return "item_invalid"
    if (!REMINDER_HEX64.matches(conversationId)) return "conversation_invalid"
    // The permission text is appended as is, e.g. "denied" yields "permission_denied".
    if (permission != "granted") return "permission_$permission"
    return ""
  }

  /** First four bytes of the SHA-256 of the value, as lowercase hex. */
  fun shortHash(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    // Four bytes always give eight lowercase hex characters.
    return digest.take(4).joinToString("") { "%02x".format(it) }
  }

  /**
   * Convenience form for an unmetered pull that keeps only the applied count.
   */
  fun pullAttention(store: SyncBackgroundStore, host: String, call: SyncBackgroundCall): Int =
    pullAttentionStats(store, host, call).applied

  /** Pull attention pages from the host and apply them to the store, starting
    * from the stored cursor. An invalid cursor restarts the pull once from the
    * beginning; metered networks fetch a single smaller page. */
  fun pullAttentionStats(store: SyncBackgroundStore, host: String, call: SyncBackgroundCall,
                         metered: Boolean = false): PullStats {
    val maxPages = if (metered) METERED_PAGES else MAX_PAGES
    val limit = if (metered) METERED_LIMIT else PAGE_LIMIT
    val start = store.attentionCursor(host)
    var cursor = start
    var pages = 0
    var items = 0
    var applied = 0
    var unknown = 0
    var restarted = false
    // A cursor restart does not count as a page, so the restarted pull still gets the full page
    // budget.
    while (pages < maxPages) {
      val request = JSONObject().put("cursor", cursor ?: JSONObject.NULL).put("limit", limit)
      val response = call.call("attention", request)
      // A protocol mismatch aborts the whole pull even when the response says ok.
      if (response.optInt("protocolVersion") != 1) {
        throw IllegalStateException("sync_background_invalid")
      }
      if (!response.optBoolean("ok")) {
        val code = response.optJSONObject("error")?.optString("code") ?: ""
        // cursor_invalid is retried once from a null cursor; a second one throws
        // sync_background_cursor_invalid.
        if (code != "cursor_invalid" || restarted) {
          // Codes that are not 1 to 40 lowercase letters or underscores become "error" in the
          // exception message.
          val safe = if (Regex("[a-z_]{1,40}").matches(code)) code else "error"
          throw IllegalStateException("sync_background_$safe")
        }
        cursor = null
        restarted = true
        continue
      }
      // The strict getters throw when a field is missing, and that exception reaches the caller
      // unchanged.
      val data = response.getJSONObject("data")
      val nextCursor = data.getString("nextCursor")
      val hasMore = data.getBoolean("hasMore")
      val batch = data.getJSONArray("items")
      items += batch.length()
      // Both the cursor the page was requested with and nextCursor go to the store, so it receives
      // the page's starting position along with its next one.
      val apply = JSONObject().put("op", "applyAttention").put("host", host)
        .put("cursor", cursor ?: JSONObject.NULL).put("nextCursor", nextCursor)
        .put("hasMore", hasMore).put("items", batch)
      val result = store.execute(apply)
      if (!result.optBoolean("ok")) {
        // The store's own code is used when present, otherwise sync_background_store.
        throw IllegalStateException(result.optString("code", "sync_background_store"))
      }
      applied += result.optInt("applied")
      unknown += result.optInt("unknown")
      pages++
      cursor = nextCursor
      // Without this break the loop stops only at maxPages, leaving any remaining pages for a
      // later pull.
      if (!hasMore) break
    }
    // At least one page has been applied by now; cursorAdvanced compares the final cursor with the
    // stored one, e.g. "c1" to "c5" is true.
    return PullStats(pages, items, applied, unknown, restarted, cursor != start)
  }

  val REMINDER_KINDS: Set<String> = setOf("question", "waiting_input")
  val FINISHED_KINDS: Set<String> = setOf("run_finished", "error")

  /** Notification channel id derived from the per-item `kind`: finished and
    * error kinds use the completion channel, everything else the needs-you
    * channel.
    * Any kind outside FINISHED_KINDS, unknown kinds included, goes to the needs-you channel. */
  fun channelFor(kind: String): String =
    if (kind !in FINISHED_KINDS) REMINDER_CHANNEL else FINISHED_CHANNEL

  /**
   * With now 10,000,000 a finished row discovered at 8,500,000 is 1,500,000 ms old and reminded;
   * one at 8,000,000 is 2,000,000 ms old and not. isNull is also true for an absent discoveredAt,
   * so such rows count as fresh.
   */
  private fun reminded(item: JSONObject, finished: Boolean, now: Long): Boolean =
    when {
      item.optString("kind") in REMINDER_KINDS -> true
      finished && item.optString("kind") in FINISHED_KINDS ->
        item.isNull("discoveredAt") ||
          now - item.optLong("discoveredAt", now) <= FINISHED_FRESH_MS
      else -> false
    }

  /** Older needs-you channels replaced by the current one. The completion
    * channel is never listed here. */
  private val REPLACED_REMINDER_CHANNELS: Set<String> =
    setOf("mogent-needs-you", "mogent-needs-you-v2")

  /**
   * The order of `existing` is kept; the current needs-you channel and the completion channel are
   * never returned.
   */
  fun channelsToDelete(existing: List<String>): List<String> =
    existing.filter { it in REPLACED_REMINDER_CHANNELS }

  /** No cue while DND is quiet or the ringer is silent; sound only in normal
    * ringer mode. */
  fun cueEffects(sound: Boolean, vibrate: Boolean, ringerMode: Int, dndQuiet: Boolean): String {
    // E.g. sound and vibrate both requested in vibrate ringer mode give just "vibrate"; silent
    // mode or quiet DND gives "" whatever is requested.
    if (dndQuiet || ringerMode == AudioManager.RINGER_MODE_SILENT) return ""
    val doSound = sound && ringerMode == AudioManager.RINGER_MODE_NORMAL
    return when {
      doSound && vibrate -> "sound+vibrate"
      doSound -> "sound"
      vibrate -> "vibrate"
      else -> ""
    }
  }

  /** Foreground only when JS reports it, the screen is interactive and the
    * process importance is foreground. */
  fun appInForeground(jsForeground: Boolean, interactive: Boolean, importance: Int): Boolean =
    jsForeground && interactive && importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND

  /** Open attention rows for the host not yet notified whose kind asks for a
    * reminder (or, when `finished` is set, a fresh finished/error row). While
    * approvals are paused, rows carrying a permission are left out. */
  fun pendingReminders(store: SyncBackgroundStore, host: String,
                       approvalsPaused: Boolean = false, finished: Boolean = false,
                       now: Long = System.currentTimeMillis()): List<JSONObject> {
    // The store returns at most 20 open rows before filtering, so fewer reminders may result even
    // when more rows are open.
    val request = JSONObject().put("op", "listAttention").put("hostIds", JSONArray().put(host))
      .put("state", "open").put("limit", REMINDER_LIMIT)
    // A missing items array gives an empty list, and entries that are not objects are dropped.
    val result = store.execute(request).optJSONArray("items")?.let { items ->
      val rows = mutableListOf<JSONObject>()
      var i = 0
      while (i < items.length()) {
        items.optJSONObject(i)?.let { rows.add(it) }
        i++
      }
      rows
    } ?: emptyList()
    return result.filter {
      it.isNull("notifiedAt") && reminded(it, finished, now)
    }.filterNot {
      // Rows whose permission is absent or JSON null still pass while approvals are paused.
      approvalsPaused && it.has("permission") && !it.isNull("permission")
    }
  }

  /** The row's messageItemId, or "" when it is absent or null. */
  fun reminderMessageItem(item: JSONObject): String =
    if (item.has("messageItemId") && !item.isNull("messageItemId"))
      /**
       * The null check is needed because optString renders a JSON null as the text "null".
       */
      item.optString("messageItemId") else ""

  // Builds the reminder target JSON only for a valid host and 64-hex
  // conversation; the item is included only when 1..200 characters long.
  fun reminderTarget(host: String, conversation: String, item: String): String = when {
    // Returns "" when host or conversation fails its pattern; an empty item or one over 200
    // characters is simply left out.
    !REMINDER_HOST.matches(host) || !REMINDER_HEX64.matches(conversation) -> ""
    else -> JSONObject().put("host", host).put("conversation", conversation)
      .also { if (item.length in 1..200) it.put("item", item) }.toString()
  }

  fun markNotified(store: SyncBackgroundStore, host: String, itemId: String, at: Long) {
    val request = JSONObject().put("op", "setLocalMeta").put("host", host)
      .put("itemId", itemId).put("notifiedAt", at)
    // The store's result is not checked, so a failed write leaves the row unnotified and it can be
    // listed again.
    store.execute(request)
  }
}
