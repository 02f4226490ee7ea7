package uts.sdk.modules.mogentDeviceSecure

import io.dcloud.uts.numberEquals
import kotlin.math.abs
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

// Validates JSON requests and dispatches each operation to SyncSqlCore; the
// core's result is converted back to JSON and marked with `ok: true`.
class SyncSqlApi(val core: SyncSqlCore) {

  /**
   * Returns Nothing, so callers can use it as an expression and Kotlin smart-casts after the
   * check. For example, bad("host") throws with the message "sync_invalid_host".
   */
  private fun bad(field: String): Nothing {
    throw IllegalArgumentException("sync_invalid_$field")
  }

  /**
   * Only a real JSON string passes: numbers and booleans are not converted, and a missing key
   * fails. The limit counts chars, and an empty string is accepted.
   */
  private fun str(json: JSONObject, key: String, max: Int = 512): String {
    val value = json.opt(key)
    if (value is String && value.length <= max) return value
    bad(key)
  }

  /**
   * Absent or JSON null gives null. A present value of the wrong type or length still throws, so
   * "optional" does not mean lenient.
   */
  private fun optStr(json: JSONObject, key: String, max: Int = 512): String? =
    if (json.has(key) && !json.isNull(key)) str(json, key, max) else null

  /**
   * Unlike str, never throws: a non-string, empty or over-200-char value just becomes null.
   */
  private fun nativeId(json: JSONObject, key: String): String? {
    val value = json.opt(key)
    return if (value is String && value.isNotEmpty() && value.length <= 200) value else null
  }

  /**
   * Must match HOST, which allows 1..150 letters, digits, '_' or '-'.
   */
  private fun host(json: JSONObject, key: String = "host"): String {
    val value = str(json, key)
    if (!HOST.matches(value)) bad(key)
    return value
  }

  /**
   * Requires exactly 64 lowercase hex digits, so an uppercase id is rejected.
   */
  private fun hex(json: JSONObject, key: String): String {
    val value = str(json, key)
    if (!HEX64.matches(value)) bad(key)
    return value
  }

  private fun optHex(json: JSONObject, key: String): String? =
    if (json.has(key) && !json.isNull(key)) hex(json, key) else null

  /**
   * Only JSON true or false is accepted; the string "true" or the number 1 fails.
   */
  private fun bool(json: JSONObject, key: String): Boolean {
    val value = json.opt(key)
    if (value is Boolean) return value
    bad(key)
  }

  /**
   * Accepts any Number with a whole, non-negative value up to 2^53−1, the largest integer a double
   * holds exactly. For example, 12.0 gives 12, while 12.5 and -1 both fail.
   */
  private fun long_(json: JSONObject, key: String): Long {
    val value = json.opt(key)
    if (value !is Number) bad(key)
    val raw = value.toDouble()
    // abs(raw).isFinite() also rejects NaN and infinities.
    if (!abs(raw).isFinite() || raw < 0 || raw > 9_007_199_254_740_991.0 || raw != floor(raw)) bad(key)
    return value.toLong()
  }

  private fun optLong(json: JSONObject, key: String): Long? =
    if (json.has(key) && !json.isNull(key)) long_(json, key) else null

  /**
   * Any finite number passes, including negatives and fractions.
   */
  private fun double_(json: JSONObject, key: String): Double {
    val value = json.opt(key)
    if (value is Number && value.toDouble().isFinite()) return value.toDouble()
    bad(key)
  }

  private fun optDouble(json: JSONObject, key: String): Double? =
    if (json.has(key) && !json.isNull(key)) double_(json, key) else null

  /**
   * Built on long_, so negatives already fail before the inclusive min..max check. For example, a
   * limit of 0 against 1..200 throws bad("limit").
   */
  private fun int_(json: JSONObject, key: String, min: Int, max: Int): Int {
    val value = long_(json, key)
    if (value < min || value > max) bad(key)
    return value.toInt()
  }

  private fun array(json: JSONObject, key: String, max: Int): JSONArray {
    val value = json.opt(key)
    if (value is JSONArray && value.length() <= max) return value
    bad(key)
  }

  private fun obj(json: JSONObject, key: String): JSONObject {
    val value = json.opt(key)
    if (value is JSONObject) return value
    bad(key)
  }

  /**
   * One non-object element fails the whole request under the array's key.
   */
  private fun objects(json: JSONObject, key: String, max: Int): List<JSONObject> {
    val elements = array(json, key, max)
    return (0 until elements.length()).map { index ->
      (elements.opt(index) as? JSONObject) ?: bad(key)
    }
  }

  /**
   * Absent or null gives null. Otherwise each element must be a string that fully matches check,
   * and errors report the array key.
   */
  private fun strings(json: JSONObject, key: String, max: Int, check: Regex): List<String>? {
    if (!json.has(key) || json.isNull(key)) return null
    val elements = array(json, key, max)
    return (0 until elements.length()).map { index ->
      val value = elements.opt(index) as? String
      if (value == null || !check.matches(value)) bad(key)
      value
    }
  }

  /**
   * The capabilities object is not inspected; it is stored as its serialized text.
   */
  private fun source(json: JSONObject): SyncSource = SyncSource(
    hex(json, "sourceId"),
    str(json, "provider", 64),
    optStr(json, "name", 200),
    str(json, "availability", 32),
    str(json, "scopeRevision", 128),
    obj(json, "capabilities").toString()
  )

  private fun hello(json: JSONObject): SyncHello = SyncHello(
    str(json, "hostId", 150),
    str(json, "storeId", 128),
    optLong(json, "serverTime"),
    obj(json, "limits").toString(),
    objects(json, "sources", 64).map(::source)
  )

  /**
   * A deleted entry needs only its id and the deleted flag. Its other fields are never read, so
   * they are never validated.
   */
  private fun conversation(json: JSONObject): SyncConversation {
    val id = hex(json, "conversationId")
    if (bool(json, "deleted")) {
      return SyncConversation(id, true)
    }
    val meta = obj(json, "meta")
    val provider = str(json, "provider", 64)
    // withModel works on a copy, so the remove and put calls below leave the request object
    // unchanged.
    val capabilities = withModel(obj(json, "capabilities"), json.opt("model"))
    // Strips any caller-supplied _parentConversationId, so only the one derived below can survive.
    capabilities.remove("_parentConversationId")
    val parent = json.opt("parentConversationId") as? String
    // The parent link is kept only for provider "opencode" when it is 64 lowercase hex and differs
    // from the conversation's own id. An invalid parent is omitted rather than treated as an
    // error.
    if (provider == "opencode" && parent != null && parent != id && HEX64.matches(parent)) {
      capabilities.put("_parentConversationId", parent)
    }
    // recencyAt falls back to 0 when absent, and meta must carry a boolean "pinned".
    return SyncConversation(
      id,
      false,
      optHex(json, "projectId"),
      provider,
      optStr(json, "title", 4096),
      optLong(json, "createdAt"),
      optLong(json, "updatedAt"),
      optLong(json, "recencyAt") ?: 0,
      bool(json, "archived"),
      bool(json, "nativePinned"),
      str(json, "status", 32),
      optLong(json, "statusAt"),
      optDouble(json, "lastPosition"),
      long_(json, "messagesSeq"),
      bool(meta, "pinned"),
      optStr(meta, "alias", 200),
      optDouble(meta, "readPosition"),
      capabilities.toString(),
      nativeId(json, "nativeConversationId"),
      nativeId(json, "nativeHostId")
    )
  }

  /**
   * Copies the capabilities through a toString round trip and always drops any stale _model. A new
   * _model is added only when the trimmed id has 1..200 chars, the label has at most 80 chars, and
   * effort is absent, null or a string of at most 32 chars. For example, {id:" gpt ", label:""}
   * becomes {id:"gpt", label:"gpt", effort:null}.
   */
  private fun withModel(capabilities: JSONObject, model: Any?): JSONObject {
    val out = JSONObject(capabilities.toString())
    out.remove("_model")
    if (model !is JSONObject) return out
    val id = (model.opt("id") as? String)?.trim() ?: return out
    if (id.isEmpty() || id.length > 200) return out
    val label = (model.opt("label") as? String)?.trim() ?: ""
    val effort = model.opt("effort")
    if (label.length > 80 || (effort != null && !numberEquals(effort, JSONObject.NULL) && (effort !is String || effort.length > 32))) return out
    out.put(
      "_model",
      JSONObject().put("id", id).put("label", label.ifEmpty { id })
        .put("effort", if (effort is String && effort.isNotEmpty()) effort else JSONObject.NULL)
    )
    return out
  }

  /**
   * safeBody is assembled key by key, so body keys not named here never reach storage. The body's
   * text is passed separately from safeBody.
   */
  private fun item(json: JSONObject): SyncItem {
    val kind = str(json, "kind", 32)
    if (kind !in KINDS) bad("kind")
    val body = obj(json, "body")
    val safeBody = JSONObject()
    for (key in listOf("title", "detail", "reference")) {
      // title, detail and reference are always present, as JSON null when absent. A wrong type or
      // an over-limit value throws here, whereas displayText further down is just dropped.
      safeBody.put(key, optStr(body, key, TEXT_LIMIT) ?: JSONObject.NULL)
    }
    (body.opt("displayText") as? String)?.takeIf { it.length <= TEXT_LIMIT }?.let {
      safeBody.put("displayText", it)
    }
    val bodyAtts = historyAttachments(body.opt("attachments"))
    if (bodyAtts != null) safeBody.put("attachments", bodyAtts)
    // truncated is recorded only when it is true.
    if (body.optBoolean("truncated", false)) safeBody.put("truncated", true)
    val outcome = outcome(body.opt("outcome"))
    if (outcome != null) safeBody.put("outcome", outcome)
    val fullLength = body.opt("fullLength")
    // fullLength is kept only as a whole, non-negative number; any other value is skipped without
    // error.
    if (fullLength is Number && fullLength.toDouble() >= 0 && fullLength.toDouble() == floor(fullLength.toDouble())) {
      safeBody.put("fullLength", fullLength.toLong())
    }
    (body.opt("summary") as? String)?.takeIf { it.isNotBlank() && it.length <= 200 }?.let {
      safeBody.put("summary", it)
    }
    val diffStat = diffStat(body.opt("diffStat"))
    if (diffStat != null) safeBody.put("diffStat", diffStat)
    val detailParts = detailParts(body.opt("detailParts"))
    if (detailParts != null) safeBody.put("detailParts", detailParts)
    val todo = todo(body.opt("todo"))
    if (todo != null) safeBody.put("todo", todo)
    val phase = body.opt("phase")
    // Only the values "commentary" and "final" are kept.
    if (phase == "commentary" || phase == "final") safeBody.put("phase", phase)
    if (kind == "automation") {
      (body.opt("notify") as? Boolean)?.let { safeBody.put("notify", it) }
    }
    if (kind == "attention") {
      (body.opt("reason") as? String)?.takeIf { REASON.matches(it) }?.let { safeBody.put("reason", it) }
    }
    val itemId = str(json, "itemId", 200)
    // An empty itemId or one with the "local:" prefix is refused.
    if (itemId.isEmpty() || itemId.startsWith("local:")) bad("itemId")
    // text falls back to "". sentRequestId is kept only if it matches REQUEST_ID and becomes null
    // otherwise.
    return SyncItem(
      itemId,
      optStr(json, "turnId", 512),
      double_(json, "position"),
      optStr(json, "role", 16),
      kind,
      optStr(json, "status", 32),
      optLong(json, "createdAt"),
      optStr(json, "nativeType", 64),
      optStr(body, "text", TEXT_LIMIT) ?: "",
      safeBody.toString(),
      (body.opt("sentRequestId") as? String)?.takeIf { REQUEST_ID.matches(it) }
    )
  }

  /**
   * All or nothing: the array must hold 1..16 entries, and any bad entry drops the whole list, so
   * an empty array also gives null.
   */
  private fun historyAttachments(value: Any?): JSONArray? {
    if (value !is JSONArray || value.length() !in 1..16) return null
    val out = JSONArray()
    for (index in 0 until value.length()) {
      val raw = value.optJSONObject(index) ?: return null
      val id = raw.opt("id") as? String ?: return null
      val kind = raw.opt("kind") as? String ?: return null
      val name = raw.opt("name") as? String ?: return null
      val previewable = raw.opt("previewable") as? Boolean ?: return null
      val mediaType = raw.opt("mediaType") as? String
      // A mediaType that is present and not null but is not a string rejects the list.
      if (raw.has("mediaType") && !raw.isNull("mediaType") && mediaType == null) return null
      val size = raw.opt("size")
      if (!HEX64.matches(id) || kind !in listOf("image", "file") || name.length !in 1..200) return null
      if (mediaType != null && mediaType !in listOf("image/png", "image/jpeg")) return null
      // size may be absent or null; otherwise it must be a whole number from 0 to 2^53−1.
      if (size != null && !numberEquals(size, JSONObject.NULL) && (
          size !is Number || size.toDouble() < 0 || !abs(size.toDouble()).isFinite() || size.toDouble() > 9_007_199_254_740_991.0 || size.toDouble() != floor(size.toDouble())
        )) return null
      // A previewable entry must be an image with a media type. If a size is given, it must be
      // 1..2,097,152 bytes, so a 3,000,000-byte PNG marked previewable drops the whole list.
      if (previewable && (kind != "image" || mediaType == null || (size is Number && size.toDouble() !in 1.0..2_097_152.0))) return null
      out.put(
        JSONObject().put("id", id).put("kind", kind).put("name", name).put("previewable", previewable).also {
          if (mediaType != null) it.put("mediaType", mediaType)
          if (size is Number) it.put("size", size.toLong())
        }
      )
    }
    return out
  }

  /**
   * Returns JSON null for an unknown count and Kotlin null for an invalid one, so diffStat can
   * tell "keep as null" from "reject". For example, 12 gives 12L, while -1 and 1.5 give null.
   */
  private fun lineCount(value: Any?): Any? {
    if (value == null || numberEquals(value, JSONObject.NULL)) return JSONObject.NULL
    if (value !is Number || value.toDouble() < 0 || value.toDouble() != floor(value.toDouble())) return null
    return value.toLong()
  }

  /**
   * Allows at most 50 files; one malformed file drops the whole diffStat.
   */
  private fun diffStat(value: Any?): JSONObject? {
    if (value !is JSONObject) return null
    val files = value.opt("files") as? JSONArray ?: return null
    if (files.length() > 50) return null
    val safeFiles = JSONArray()
    for (index in 0 until files.length()) {
      val raw = files.opt(index) as? JSONObject ?: return null
      val path = raw.opt("path") as? String ?: return null
      val change = raw.opt("change") as? String ?: return null
      if (path.isEmpty() || path.length > 512 || change !in DIFF_CHANGES) return null
      val added = lineCount(raw.opt("added")) ?: return null
      val removed = lineCount(raw.opt("removed")) ?: return null
      safeFiles.put(JSONObject().put("path", path).put("change", change).put("added", added).put("removed", removed).also {
        (raw.opt("movePath") as? String)?.takeIf { movePath -> movePath.isNotEmpty() && movePath.length <= 512 }?.let { movePath -> it.put("movePath", movePath) }
      })
    }
    // truncatedFiles is kept only as a whole, non-negative number and is skipped otherwise.
    return JSONObject().put("files", safeFiles).also {
      (value.opt("truncatedFiles") as? Number)?.takeIf { number -> number.toDouble() >= 0 && number.toDouble() == floor(number.toDouble()) }?.let { number -> it.put("truncatedFiles", number.toLong()) }
    }
  }

  private fun detailParts(value: Any?): JSONArray? {
    // Requires one or two parts, each "output" or "diff"; repeats such as ["diff","diff"] pass.
    if (value !is JSONArray || value.length() == 0 || value.length() > 2) return null
    val safeParts = JSONArray()
    for (index in 0 until value.length()) {
      val part = value.opt(index) as? String ?: return null
      if (part != "output" && part != "diff") return null
      safeParts.put(part)
    }
    return safeParts
  }

  private fun todo(value: Any?): JSONObject? {
    if (value !is JSONObject) return null
    val items = value.opt("items") as? JSONArray ?: return null
    if (items.length() > 50) return null
    val safeItems = JSONArray()
    for (index in 0 until items.length()) {
      val item = items.opt(index) as? JSONObject ?: return null
      val text = item.opt("text") as? String ?: return null
      val state = item.opt("state") as? String ?: return null
      if (text.isEmpty() || text.length > 500 || state !in TODO_STATES) return null
      safeItems.put(JSONObject().put("text", text).put("state", state))
    }
    return JSONObject().put("items", safeItems)
  }

  // An invalid exit code or duration drops the whole outcome.
  private fun outcome(value: Any?): JSONObject? {
    if (value !is JSONObject) return null
    val state = value.opt("state") as? String ?: return null
    if (state !in OUTCOME_STATES) return null
    // Returns JSON null when the key is absent or null, and Kotlin null for a non-whole value or a
    // magnitude of 9e18 or more, which keeps the value inside the Long range.
    fun whole(key: String): Any? {
      if (!value.has(key) || value.isNull(key)) return JSONObject.NULL
      val number = value.opt(key) as? Number ?: return null
      val raw = number.toDouble()
      if (raw != floor(raw) || abs(raw) >= 9_000_000_000_000_000.0) return null
      return number.toLong()
    }
    val exitCode = whole("exitCode") ?: return null
    val durationMs = whole("durationMs") ?: return null
    // Only the duration must be non-negative; an exitCode such as -1 is kept.
    if (durationMs is Long && durationMs < 0) return null
    return JSONObject().put("state", state).put("exitCode", exitCode).put("durationMs", durationMs)
  }

  private fun turn(json: JSONObject): SyncTurn = SyncTurn(
    str(json, "turnId", 512),
    double_(json, "position"),
    optStr(json, "status", 32),
    optLong(json, "startedAt"),
    optLong(json, "completedAt")
  )

  /**
   * A bad requestId or state is reported as "sync_invalid_echo" rather than under the field's own
   * name; text may be up to 20,000 chars.
   */
  private fun echo(json: JSONObject): SyncEcho {
    val requestId = str(json, "requestId", 128)
    val state = str(json, "state", 16)
    if (!REQUEST_ID.matches(requestId) || state !in ECHO_STATES) bad("echo")
    return SyncEcho(requestId, str(json, "text", 20000), state)
  }

  /**
   * When an error is present, blob is not read and version is 0. Otherwise blob (up to 4,194,304
   * chars) and version are both required.
   */
  private fun render(json: JSONObject): SyncRender {
    val error = optStr(json, "error", 64)
    return SyncRender(
      str(json, "itemId", 200),
      long_(json, "rev"),
      if (error == null) str(json, "blob", 4_194_304) else null,
      if (error == null) long_(json, "version") else 0,
      error
    )
  }

  /**
   * question and permission are stored as serialized text; malformed ones become null without
   * failing the attention entry.
   */
  private fun attention(json: JSONObject): SyncAttention = SyncAttention(
    hex(json, "itemId"),
    hex(json, "conversationId"),
    str(json, "kind", 32),
    str(json, "state", 16),
    optStr(json, "title", 200),
    long_(json, "discoveredAt"),
    optLong(json, "sourceAt"),
    optLong(json, "answeredAt"),
    optLong(json, "closedAt"),
    bool(json, "answerable"),
    nativeId(json, "messageItemId"),
    question(json.opt("question")),
    permission(json.opt("permission"))
  )

  // Rebuilds the permission record with a fixed key order; any malformed field drops it.
  private fun permission(value: Any?): String? {
    if (value !is JSONObject) return null
    val tool = value.opt("tool") as? String ?: return null
    val preview = value.opt("preview") as? String ?: return null
    val truncated = value.opt("truncated") as? Boolean ?: return null
    if (tool.isEmpty() || tool.length > 200 || preview.length > 4000) return null
    val expires = value.opt("expiresAt")
    // An absent or null expiresAt is written as JSON null; otherwise it must be a whole,
    // non-negative number. The output always carries the key.
    val expiresAt: Any = if (expires == null || numberEquals(expires, JSONObject.NULL)) {
      JSONObject.NULL
    } else {
      if (expires !is Number || expires.toDouble() < 0 || expires.toDouble() != floor(expires.toDouble())) return null
      expires.toLong()
    }
    return JSONObject().put("tool", tool).put("preview", preview).put("truncated", truncated)
      .put("expiresAt", expiresAt).toString()
  }

  /**
   * Collects key names so question can compare exact key sets.
   */
  private fun keysOf(json: JSONObject): Set<String> {
    val out = mutableSetOf<String>()
    val keys = json.keys()
    while (keys.hasNext()) out.add(keys.next())
    return out
  }

  // Unknown fields reject the whole question; multiSelect is the only optional field.
  private fun question(value: Any?): String? {
    if (value !is JSONObject) return null
    // The top level must hold exactly the single key "items".
    if (keysOf(value) != setOf("items")) return null
    val items = value.opt("items") as? JSONArray ?: return null
    if (items.length() !in 1..20) return null
    for (index in 0 until items.length()) {
      val item = items.opt(index) as? JSONObject ?: return null
      val required = setOf("title", "options", "allowOther")
      val fields = keysOf(item)
      // Each item must have title, options and allowOther, may also have multiSelect, and must
      // have nothing else.
      if (fields.minus("multiSelect") != required) return null
      if (item.has("multiSelect") && item.opt("multiSelect") !is Boolean) return null
      val title = item.opt("title") as? String ?: return null
      if (title.isEmpty() || title.length > 2000) return null
      if (item.opt("allowOther") !is Boolean) return null
      // A null options value is accepted and skips the option checks.
      if (item.isNull("options")) continue
      val options = item.opt("options") as? JSONArray ?: return null
      if (options.length() !in 1..20) return null
      for (option in 0 until options.length()) {
        val text = options.opt(option) as? String ?: return null
        if (text.isEmpty() || text.length > 500) return null
      }
    }
    // Once every level has passed the exact-shape checks, the original object is serialized as it
    // stands.
    return value.toString()
  }

  /**
   * The format is checked here so a bad id reports "requestId". Note that the conversation is read
   * from the key "conversation", not "conversationId".
   */
  private fun response(json: JSONObject): SyncResponse {
    val requestId = str(json, "requestId", 128)
    if (!REQUEST_ID.matches(requestId)) bad("requestId")
    return SyncResponse(
      hex(json, "itemId"),
      hex(json, "conversation"),
      requestId,
      str(json, "decision", 32),
      str(json, "state", 16),
      optStr(json, "reason", 64),
      optStr(json, "detail", 64),
      long_(json, "at"),
      answers(json)
    )
  }

  // Absent or null means no answers; otherwise 1..20 non-empty strings of at most 16,000 chars each.
  private fun answers(json: JSONObject): List<String>? {
    if (!json.has("answers") || json.isNull("answers")) return null
    val elements = json.opt("answers") as? JSONArray
    // bad returns Nothing, so elements is smart-cast to non-null from here on.
    if (elements == null) bad("answers")
    if (elements.length() !in 1..20) bad("answers")
    return (0 until elements.length()).map { index ->
      val answer = elements.opt(index) as? String
      if (answer == null) bad("answers")
      if (answer.isEmpty() || answer.length > 16000) bad("answers")
      answer
    }
  }

  /**
   * provider is required. A missing or invalid native id becomes "" instead of failing the lookup.
   */
  private fun nativeKeys(json: JSONObject): List<Triple<String, String, String>> {
    val items = objects(json, "items", 200)
    return items.map { item ->
      Triple(str(item, "provider", 64), nativeId(item, "nativeHostId") ?: "", nativeId(item, "nativeConversationId") ?: "")
    }
  }

  /**
   * Arguments are evaluated left to right, so the first invalid field in argument order is the one
   * reported. An unknown op throws bad("op").
   */
  fun execute(r: JSONObject): JSONObject {
    val op = str(r, "op", 32)
    val out: Any = when (op) {
      "upsertHello" -> core.upsertHello(host(r), optStr(r, "name", 128), long_(r, "now"), hello(obj(r, "hello")))
      "upsertProjects" -> core.upsertProjects(host(r), hex(r, "source"), str(r, "scopeRevision", 128),
        objects(r, "projects", 2000).map { Triple(hex(it, "projectId"), optStr(it, "name", 512), str(it, "kind", 32)) })
      "applyConversations" -> core.applyConversations(host(r), hex(r, "source"), str(r, "scopeRevision", 128),
        optStr(r, "cursor"), str(r, "nextCursor"), bool(r, "hasMore"), objects(r, "items", 200).map(::conversation))
      "listConversations" -> {
        // The before cursor is optional, but when given, all four of its fields are required.
        val before = if (r.has("before") && !r.isNull("before")) {
          obj(r, "before").let { SyncListBefore(bool(it, "pinned"), long_(it, "recencyAt"), host(it), hex(it, "conversation")) }
        } else null
        // limit defaults to 50 and must be 1..200, and includeArchived is false when absent.
        // rootConversationsOnly goes through optBoolean, so a missing or non-boolean value is not
        // rejected.
        core.listConversations(
          strings(r, "hostIds", 32, HOST),
          optHex(r, "sourceId"),
          optHex(r, "projectId"),
          if (r.has("limit")) int_(r, "limit", 1, 200) else 50,
          before,
          r.has("includeArchived") && bool(r, "includeArchived"),
          r.optBoolean("rootConversationsOnly"),
          optHex(r, "parentConversationId")
        )
      }
      "listCatalog" -> core.listCatalog(host(r))
      "readWindow" -> core.readWindow(host(r), hex(r, "conversation"), optDouble(r, "anchorPosition"), int_(r, "before", 0, 400), int_(r, "after", 0, 400))
      "applyMessages" -> when (val mode = str(r, "mode", 8)) {
        "local" -> core.applyEchoes(host(r), hex(r, "conversation"), objects(r, "items", 40).map(::echo), long_(r, "now"))
        "older", "newer" -> {
          // In a gap, position is optional and reason is required; a missing or null gap passes
          // null.
          val gap = if (r.has("gap") && !r.isNull("gap")) obj(r, "gap").let { optDouble(it, "position") to str(it, "reason", 64) } else null
          core.applyMessages(
            host(r), hex(r, "conversation"), optStr(r, "scopeRevision", 128), mode,
            objects(r, "items", 200).map(::item), objects(r, "turns", 400).map(::turn),
            gap,
            optLong(r, "lastSeq"), bool(r, "hasMore"), long_(r, "now")
          )
        }
        else -> bad("mode")
      }
      "setRender" -> core.setRender(host(r), hex(r, "conversation"), objects(r, "results", 40).map(::render))
      "listResponses" -> core.listResponses(strings(r, "hostIds", 32, HOST))
      "setResponse" -> core.setResponse(host(r), response(r))
      "applyAttention" -> core.applyAttention(host(r), optStr(r, "cursor"), str(r, "nextCursor"), bool(r, "hasMore"), objects(r, "items", 200).map(::attention))
      "listAttention" -> core.listAttention(strings(r, "hostIds", 32, HOST), optStr(r, "state", 16), if (r.has("limit")) int_(r, "limit", 1, 200) else 50)
      "setLocalMeta" -> {
        // Only the first key present in the order below is applied. For example, a request with
        // both openedAt and pinned only records openedAt.
        val h = host(r)
        when {
          r.has("openedAt") -> core.setOpened(h, hex(r, "conversation"), long_(r, "openedAt"))
          r.has("readPosition") -> {
            // A value that optDouble cannot read as a number falls back to -1 and is then
            // rejected.
            val position = r.optDouble("readPosition", -1.0)
            if (position.isNaN() || position < 0) bad("readPosition")
            core.advanceRead(h, hex(r, "conversation"), position)
          }
          r.has("syncState") -> {
            val state = str(r, "syncState", 16)
            if (state != "ready" && state != "updating") bad("syncState")
            core.setSourceState(h, hex(r, "source"), state)
          }
          r.has("resetCursor") -> core.resetCursor(h, optHex(r, "source"), optHex(r, "conversation"))
          r.has("notifiedAt") -> core.markNotified(h, hex(r, "itemId"), long_(r, "notifiedAt"))
          r.has("dropEcho") -> {
            val requestId = str(r, "dropEcho", 128)
            if (!REQUEST_ID.matches(requestId)) bad("dropEcho")
            core.dropEcho(h, hex(r, "conversation"), requestId)
          }
          // pinned, alias and metaUpdatedAt are applied together in one call. hasAlias tells
          // "clear or set the alias" apart from "leave it unchanged".
          r.has("pinned") || r.has("alias") || r.has("metaUpdatedAt") -> {
            val pinned = if (r.has("pinned")) bool(r, "pinned") else null
            val hasAlias = r.has("alias")
            val alias = if (hasAlias && !r.isNull("alias")) {
              // A blank alias trims to empty and is passed as null, the same as clearing it.
              str(r, "alias", 200).trim().ifEmpty { null }
            } else null
            val metaUpdatedAt = if (r.has("metaUpdatedAt")) long_(r, "metaUpdatedAt") else null
            core.setPinAlias(h, hex(r, "conversation"), pinned, hasAlias, alias, metaUpdatedAt)
          }
          r.has("phoneArchived") -> core.setPhoneFlag(h, hex(r, "conversation"), bool(r, "phoneArchived"))
          r.has("phoneRemoved") -> core.setPhoneRemoved(h, hex(r, "conversation"))
          else -> bad("meta")
        }
      }
      "findNative" -> core.findNative(nativeKeys(r))
      "stats" -> core.stats(if (r.has("host")) host(r) else null)
      "purgeHost" -> core.purgeHost(host(r))
      "purgeSource" -> core.purgeSource(host(r), hex(r, "source"))
      else -> bad("op")
    }
    // Every core result must convert to a JSONObject, which means a Map, so that the ok flag can
    // be added.
    return (toJson(out) as JSONObject).put("ok", true)
  }

  companion object {
    private val HOST = Regex("[A-Za-z0-9_-]{1,150}")
    private val HEX64 = Regex("[0-9a-f]{64}")
    /**
     * Request ids are 16..128 letters, digits, '_' or '-'.
     */
    private val REQUEST_ID = Regex("[A-Za-z0-9_-]{16,128}")
    // Longest accepted body text, in chars.
    private const val TEXT_LIMIT = 2 * 1024 * 1024
    private val KINDS = setOf("message","reasoning","command","fileRead","fileChange","toolCall","imageView","attention","delegation","automation","unknown")
    private val ECHO_STATES = setOf("pending","dispatched","accepted","failed","unknown")
    /**
     * Accepts attention reasons of 1..64 lowercase letters or underscores.
     */
    private val REASON = Regex("[a-z_]{1,64}")
    private val OUTCOME_STATES = setOf("running", "succeeded", "failed", "declined", "interrupted", "unknown")
    private val DIFF_CHANGES = setOf("add", "update", "delete", "rename")
    private val TODO_STATES = setOf("pending", "in_progress", "completed")

    // Fields named `<x>Json` carrying serialized records are inlined as `<x>`
    // objects, so stored records cross as JSON rather than as quoted strings.
    fun toJson(value: Any?): Any? {
      // Null becomes JSON null, so map entries whose value is null stay present as keys.
      if (value == null) return JSONObject.NULL
      if (value is Map<*, *>) return JSONObject().also { out ->
        value.forEach { (k, v) ->
          val key = k as String
          // For example, {"capabilitiesJson":"{\"a\":1}"} becomes {"capabilities":{"a":1}}. The
          // string must hold a JSON object, since it is parsed with JSONObject.
          if (key.endsWith("Json") && v is String) out.put(key.removeSuffix("Json"), JSONObject(v))
          else out.put(key, toJson(v))
        }
      }
      if (value is List<*>) return JSONArray().also { out -> value.forEach { out.put(toJson(it)) } }
      // Strings, numbers and booleans pass through unchanged.
      return value
    }
  }
}
