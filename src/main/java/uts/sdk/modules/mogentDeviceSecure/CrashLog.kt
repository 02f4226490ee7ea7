/*
 * Keeps a crash log in an app-private JSON file and feeds it from three sources: an
 * uncaught-exception handler, JavaScript error reports, and, on API 30 and later, the system's
 * record of native crashes and ANRs. Every source builds its entry through CrashCore and passes it
 * to record, which rereads the whole file and rewrites the capped array. record, importExits and
 * clear are synchronized on this object, so concurrent writers do not overwrite each other's
 * entries. A preference holds the newest imported exit timestamp, so repeated imports add nothing
 * twice, and diagnostics imports pending exits before summarizing.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.app.ActivityManager
import android.app.Activity
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import androidx.annotation.RequiresApi
import java.io.File
import kotlin.jvm.JvmStatic
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 崩溃记录:文件仓库 + Java 未捕获兜底 + API 30 原生/ANR 导入 + 诊断读 + 测试触发 + 分享。
 * 纯归一化/脱敏在 [CrashCore]。
 *
 * 仓库:`<filesDir>/mogent-diagnostics/crashes.json` 扁平 FIFO 数组(≤[CrashCore.MAX_ENTRIES])+
 * prefs 记录已导入的最新退出时间戳(仅 API 30 用)。
 */
object CrashLog {
    private const val DIR = "mogent-diagnostics"
    private const val FILE = "crashes.json"
    private const val PREFS = "mogent_crash_log"
    private const val EXIT_SEEN = "exitSeenAt"

    /**
     * Callers set this to the current page; the crash handler reads it on the crashing thread, and
     * Volatile makes the latest value visible there.
     */
    @JvmStatic
    @Volatile
    var page: String = ""

    /**
     * Set by the first install call, so later calls return without chaining a second handler.
     */
    @Volatile
    private var installed = false

    /**
     * Resolves to the crashes.json file inside the mogent-diagnostics folder under filesDir.
     */
    private fun file(context: Context): File = File(File(context.filesDir, DIR), FILE)

    // ------------------------------------------------------------------ meta

    @JvmStatic
    fun appVersion(context: Context): String = try {
        @Suppress("DEPRECATION")
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28, and older releases fall back to versionCode, giving
        // for example "1.2.0 (42)". Any failure yields "".
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
        "${pi.versionName ?: ""} ($code)"
    } catch (_: Throwable) {
        ""
    }

    @JvmStatic
    fun os(): String = "Android ${Build.VERSION.RELEASE ?: ""} (API ${Build.VERSION.SDK_INT})"

    @JvmStatic
    fun model(): String = "${Build.MANUFACTURER ?: ""} ${Build.MODEL ?: ""}".trim()

    // --------------------------------------------------------------- install

    /**
     * 包默认 UEH 兜底:记录 Java/Kotlin 未捕获后透传默认处理;无默认处理时自行结束进程。
     */
    @JvmStatic
    fun install(context: Context) {
        if (installed) return
        installed = true
        // The application context is kept, so the handler never holds on to an Activity.
        val appCtx = context.applicationContext
        // The previous handler is captured before replacement, so it still receives every crash
        // after it is recorded.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                // Recording runs synchronously on the crashing thread, so the file is written
                // before control passes on.
                record(
                    appCtx,
                    CrashCore.fromThrowable(error, "java", System.currentTimeMillis(), appVersion(appCtx), os(), model(), page),
                )
            } catch (_: Throwable) {
                // 已崩溃进程,任何坏数据吞掉,绝不崩溃-in-handler。
            }
            if (previous != null) {
                previous.uncaughtException(thread, error)
            } else {
                // With no previous handler, the process ends itself here.
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
    }

    // --------------------------------------------------------------- record

    /** 把一条 entry 追加进[文件]仓库(FIFO ≤ MAX_ENTRIES)。同步;读写异常向上抛。 */
    @JvmStatic
    @Synchronized
    fun record(context: Context, entry: JSONObject) {
        val f = file(context)
        // Creates the folder on first write. Each call reads and rewrites the whole file, bounded
        // by MAX_ENTRIES.
        f.parentFile?.mkdirs()
        val store = if (f.exists()) f.readText(Charsets.UTF_8) else null
        f.writeText(CrashCore.append(store, entry), Charsets.UTF_8)
    }

    /** JS 侧错误即发即忘:组 entry 后委托 [record],吞异常。 */
    @JvmStatic
    fun recordJs(context: Context, type: String, stack: String, page: String) {
        // Any failure, including I/O, is swallowed, so reporting a JS error never throws back to
        // the caller.
        try {
            record(
                context,
                CrashCore.entry("js", type, stack, System.currentTimeMillis(), appVersion(context), os(), model(), page),
            )
        } catch (_: Throwable) {
        }
    }

    // ---------------------------------------------------- API 30 NDK/ANR import

    /** API 30 导入(幂等):捞原生崩溃/ANR 落仓库。<30 no-op。 */
    @JvmStatic
    @Synchronized
    fun importExits(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) importExitsApi30(context)
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun importExitsApi30(context: Context) {
        try {
            val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // 0 means nothing has been imported yet.
            val seenAt = sp.getLong(EXIT_SEEN, 0L)
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Asks for at most 10 recent exit records, then processes them oldest first.
            val exits = am.getHistoricalProcessExitReasons(context.packageName, 0, 10)
            var maxAt = seenAt
            for (e in exits.sortedBy { it.timestamp }) {
                // maxAt advances for every newer exit, including reasons that are skipped below,
                // so those are not examined again.
                if (e.timestamp <= seenAt) continue
                maxAt = maxOf(maxAt, e.timestamp)
                // 存储用稳定英文 code。
                val kind = when (e.reason) {
                    ApplicationExitInfo.REASON_ANR -> "anr"
                    ApplicationExitInfo.REASON_CRASH_NATIVE -> "native"
                    else -> continue // 含 CRASH(Java):归 java 通道,避双记
                }
                val description = e.description ?: ""
                record(
                    context,
                    CrashCore.entry(kind, if (kind == "anr") "ANR" else "NativeCrash", "at $description", e.timestamp, appVersion(context), os(), model(), ""),
                )
            }
            // Saved only when something newer was seen. If any step throws, the catch skips this
            // write and the stored timestamp stays unchanged.
            if (maxAt != seenAt) sp.edit().putLong(EXIT_SEEN, maxAt).apply()
        } catch (_: Throwable) {
        }
    }

    // ------------------------------------------------------------- diagnostics

    /** 拍存量诊断:`{appVersion, os, model, crashes:[lines]}`(摘要行)。 */
    @JvmStatic
    @Throws(JSONException::class)
    fun diagnostics(context: Context, limit: Int): String {
        // Pending exits are imported first, so the summary includes them.
        importExits(context)
        val store = try {
            val f = file(context)
            // An unreadable file yields null, which summary turns into an empty list.
            if (f.exists()) f.readText(Charsets.UTF_8) else null
        } catch (_: Throwable) {
            null
        }
        return JSONObject()
            .put("appVersion", appVersion(context))
            .put("os", os())
            .put("model", model())
            .put("crashes", JSONArray(CrashCore.summary(store, limit)))
            .toString()
    }

    @JvmStatic
    @Synchronized
    fun clear(context: Context) {
        try {
            // Only the file is removed; the saved exit timestamp stays, so exits already imported
            // do not reappear.
            file(context).delete()
        } catch (_: Throwable) {
        }
    }

    // ----------------------------------------------------------------- utils

    /** 测试触发:在主线程抛 Java 异常 → 由 UEH 记录。 */
    @JvmStatic
    fun crashForTest() {
        // Posting to the main looper lets the throw escape the handler and reach the default
        // uncaught handler. The message is code-shaped, so safeMessage keeps it in the entry.
        Handler(Looper.getMainLooper()).post { throw IllegalStateException("mogent_test_crash") }
    }

    /**
     * 分享纯文本。传 [activity] 走其 startActivity;为 null 时走 [context] + NEW_TASK。
     * 返回 true 表示已起 Chooser。
     */
    @JvmStatic
    fun share(context: Context, activity: Activity?, text: String, subject: String): Boolean = try {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
        val chooser = Intent.createChooser(send, subject)
        // Without an Activity, FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the
        // chooser.
        if (activity != null) activity.startActivity(chooser) else context.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // true only means startActivity returned without throwing; any exception yields false.
        true
    } catch (_: Throwable) {
        false
    }
}
