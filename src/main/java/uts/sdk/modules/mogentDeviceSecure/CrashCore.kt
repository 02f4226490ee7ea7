/*
 * Turns a crash, either a live Throwable or an already flattened type and stack, into one bounded
 * JSON entry with personal data stripped, and keeps a capped newest-first array of such entries as
 * a JSON string. fromThrowable and entry both funnel into build, which applies sanitize, safePage
 * and the length caps to every field. append and summary both parse the stored string and fall
 * back to an empty array on missing or malformed input, so a corrupt store never throws.
 */
package uts.sdk.modules.mogentDeviceSecure

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 崩溃日志的归一化层:把 Throwable 或已扁平的 type/stack 归一化成 entry JSON,
 * 脱敏、截断;[append] 维护 FIFO 仓库数组,[summary] 给本地展示。
 */
object CrashCore {
    /**
     * Bounds the array that append produces: the new entry plus at most 19 older ones.
     */
    const val MAX_ENTRIES = 20
    const val MAX_STACK = 4_000
    const val SUMMARY_MAX = 300

    private const val MAX_FRAMES = 30
    private const val MAX_CAUSE_FRAMES = 8
    /**
     * A code-shaped token is a lowercase letter followed by up to 63 lowercase letters, digits or
     * underscores, so at most 64 characters; used to vet kind and exception messages.
     */
    private val CODE = Regex("[a-z][a-z0-9_]{0,63}")

    // 脱敏模式 —— 含连字符/斜杠,故不用 `\b`(词边界);命中即替换为对应占位符。
    private val WINDOWS_PATH = Regex("""[A-Za-z]:\\[^\s:()'"<>|?*]*(?:\\[^\s:()'"<>|?*]+)*""")
    private val HOME_PATH = Regex("""/(home|Users)/[^/\s:()]+(?:/[^\s:()]*)?""")
    private val STORAGE_PATH = Regex("""/(storage/emulated/\d+|sdcard)(?:/[^\s:()]*)?""")
    private val APP_DATA = Regex("""/data/(user/\d+|data)/[^/\s:()]+(?:/[^\s:()]*)?""")
    private val URL_QUERY = Regex("""(https?://[^\s?#]+)\?[^\s#)]*""")
    private val EMAIL = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")
    /**
     * Any unbroken run of 32 or more of these characters is treated as a secret, whatever
     * surrounds it.
     */
    private val TOKEN = Regex("""[A-Za-z0-9_\-+/=]{32,}""")

    fun sanitize(text: String): String {
        var t = URL_QUERY.replace(text) { "${it.groupValues[1]}?<redacted>" }
        t = EMAIL.replace(t, "<email>")
        t = WINDOWS_PATH.replace(t, "<path>")
        t = HOME_PATH.replace(t, "<path>")
        t = STORAGE_PATH.replace(t, "<path>")
        t = APP_DATA.replace(t, "<app-data>")
        t = TOKEN.replace(t, "<redacted>")
        return t
    }

    /** message 必须为代码形态;否则丢弃(引号/路径不入库)。 */
    fun safeMessage(message: String?): String {
        // Null, empty or anything not matching CODE becomes the empty string: "timeout_1" is kept,
        // "Timeout at /x" is dropped.
        return if (!message.isNullOrEmpty() && CODE.matches(message)) message else ""
    }

    fun safePage(page: String): String {
        // Drops the query string and any leading dots and slashes, so "./pages/home?id=3" becomes
        // "pages/home". The rest must be at most 120 allowed characters, or the page is blanked.
        val t = page.substringBefore('?').trimStart('.', '/')
        return if (Regex("[A-Za-z0-9_/-]{0,120}").matches(t)) t else ""
    }

    /**
     * Plain truncation to the first MAX_STACK characters; callers sanitize first, so placeholders
     * count toward the cap.
     */
    private fun cap(text: String): String =
        if (text.length <= MAX_STACK) text else text.substring(0, MAX_STACK)

    /** JVM Throwable → 扁平 entry JSON。 */
    @Throws(JSONException::class)
    fun fromThrowable(
        error: Throwable,
        kind: String,
        at: Long,
        appVersion: String,
        os: String,
        model: String,
        page: String,
    ): JSONObject {
        val lines = mutableListOf<String>()
        // Each frame gets an "at " prefix so the stack matches the format that entry keeps.
        error.stackTrace.take(MAX_FRAMES).forEach { lines.add("at $it") }
        var cause = error.cause
        var depth = 0
        // Walks at most four causes. Each adds a "Caused by" line with its class name and only a
        // code-shaped message, plus its first MAX_CAUSE_FRAMES frames. The depth limit also ends a
        // cause chain that loops back on itself.
        while (cause != null && depth < 4) {
            val m = safeMessage(cause.message)
            lines.add("Caused by: ${cause.javaClass.name}${if (m.isNotEmpty()) ": $m" else ""}")
            cause.stackTrace.take(MAX_CAUSE_FRAMES).forEach { lines.add("at $it") }
            cause = cause.cause
            depth++
        }
        val m = safeMessage(error.message)
        return build(kind, error.javaClass.name + (if (m.isNotEmpty()) ": $m" else ""), lines.joinToString("\n"), at, appVersion, os, model, page)
    }

    /** 单条归一化入口(把已折成扁平 type/stack 的报告造成 entry;只保留 `at ` 开头的帧)。 */
    @Throws(JSONException::class)
    fun entry(
        kind: String,
        type: String,
        stack: String,
        at: Long,
        appVersion: String,
        os: String,
        model: String,
        page: String,
    ): JSONObject {
        // Only trimmed lines starting with "at " survive, so header lines are dropped: "Error: x\n
        // at f (a.js:1)" keeps just "at f (a.js:1)".
        val frames = stack.split('\n').map { it.trim() }.filter { it.startsWith("at ") }.take(MAX_FRAMES).joinToString("\n")
        return build(kind, type, frames, at, appVersion, os, model, page)
    }

    @Throws(JSONException::class)
    private fun build(
        kind: String,
        type: String,
        stack: String,
        at: Long,
        appVersion: String,
        os: String,
        model: String,
        page: String,
    ): JSONObject {
        // Every field is bounded here: a kind outside CODE becomes "unknown", type is sanitized
        // then cut to 200 characters, stack is sanitized then capped, and the device strings are
        // cut to 40, 60 and 80 characters.
        return JSONObject()
            .put("at", at)
            .put("kind", if (CODE.matches(kind)) kind else "unknown")
            .put("type", sanitize(type).take(200))
            .put("stack", cap(sanitize(stack)))
            .put("page", safePage(page))
            .put("appVersion", appVersion.take(40))
            .put("os", os.take(60))
            .put("model", model.take(80))
    }

    /** 新 entry prepend 入已 FIFO 上限的旧数组 → 新数组 JSON。 */
    fun append(store: String?, entry: JSONObject): String {
        // An unreadable store counts as empty, so the new entry replaces corrupted contents.
        val a = try {
            if (!store.isNullOrEmpty()) JSONArray(store) else JSONArray()
        } catch (_: Exception) {
            JSONArray()
        }
        val out = JSONArray().put(entry)
        // The new entry sits at index 0 and older items follow in order, up to MAX_ENTRIES - 1;
        // with 20 old entries the oldest is dropped. Items that are not objects are skipped, but
        // their index still counts toward the limit.
        for (i in 0 until minOf(a.length(), MAX_ENTRIES - 1)) {
            a.optJSONObject(i)?.let { out.put(it) }
        }
        return out.toString()
    }

    /** 给本地展示/摘要:每条一行 `时间 · kind · type · 顶栈帧 · page`,自截断 [SUMMARY_MAX]。 */
    fun summary(store: String?, limit: Int): List<String> {
        val a = try {
            if (!store.isNullOrEmpty()) JSONArray(store) else JSONArray()
        } catch (_: Exception) {
            JSONArray()
        }
        // Minute resolution in the device's default time zone; Locale.ROOT keeps digit formatting
        // fixed.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)
        val out = mutableListOf<String>()
        // A limit of zero or less yields an empty list.
        for (i in 0 until minOf(a.length(), limit)) {
            val o = a.optJSONObject(i) ?: continue
            // Only the first stack line is shown; the filter below drops empty parts, so missing
            // fields leave no doubled separators.
            val top = o.optString("stack").substringBefore('\n')
            out.add(
                listOf(date.format(Date(o.optLong("at"))), o.optString("kind"), o.optString("type"), top, o.optString("page"))
                    .filter { it.isNotEmpty() }
                    .joinToString(" · ")
                    .take(SUMMARY_MAX),
            )
        }
        return out
    }
}
