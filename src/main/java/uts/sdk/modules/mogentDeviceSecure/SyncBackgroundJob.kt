/*
 * Runs a periodic Android background job that, when the app is not in the foreground, opens a
 * session to each saved paired host, pulls attention items into a background store and posts
 * reminder notifications. The companion object holds the shared state: a volatile foreground flag,
 * the last run's summary, a lock that lets only one run proceed at a time, and SharedPreferences
 * records of scheduling, start and run times and of hosts whose trust was lost. schedule must be
 * called first to register the job. onStartJob then records the start, checks whether the app is
 * in the foreground and hands runOnce to a worker thread that always ends with jobFinished.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.app.ActivityManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.TrafficStats
import android.os.PowerManager
import android.util.Log
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.max
import org.json.JSONObject

class SyncBackgroundJob : JobService() {
    companion object {
        /**
         * Per-run counts; ran is false only when another run already held RUN_LOCK, and then every
         * count is zero.
         */
        data class RunResult(
            val hosts: Int,
            val posted: Int,
            val failures: Int,
            val lost: Int,
            val ran: Boolean
        )

        /**
         * The same id is used by schedule, cancel, getPendingJob and health, so a pending job
         * registered under a different value would no longer be found.
         */
        private const val JOB_ID = 1_296_519_985
        private const val PREFS = "mogent_sync_background"
        /**
         * Holds a JSON object that maps a device key to the hash of the secret recorded when that
         * host's trust was lost.
         */
        private const val LOST = "lostPairings"
        private const val FIRST_SCHEDULED = "firstScheduledAt"
        private const val LAST_START = "lastStartAt"
        private const val LAST_RUN = "lastRunAt"
        private const val LAST_RESULT = "lastResult"
        private const val TAG = "MoGentBg"

        /**
         * onStartJob passes this as the first argument of appInForeground; volatile so a write
         * from another thread is seen by the job thread.
         */
        @JvmStatic
        @Volatile
        var appForeground = false
        /**
         * In-memory copy of the last run time; the persisted LAST_RUN value is what health
         * reports.
         */
        @JvmStatic
        @Volatile
        var lastRunAt = 0L
        /**
         * Starts as "never", is set to the summary string after each run, and is set to "failed"
         * when the worker thread catches a throwable.
         */
        @JvmStatic
        @Volatile
        var lastResult = "never"
        /**
         * Used with tryLock only, so a concurrent run returns at once instead of waiting.
         */
        private val RUN_LOCK = ReentrantLock()

        @JvmStatic
        fun interactive(context: Context): Boolean {
            return try {
                val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                power.isInteractive
            } catch (_: Throwable) {
                // If the power state can't be read, the device is treated as not interactive.
                false
            }
        }

        @JvmStatic
        fun importance(): Int {
            return try {
                val info = ActivityManager.RunningAppProcessInfo()
                ActivityManager.getMyMemoryState(info)
                info.importance
            } catch (_: Throwable) {
                // If the memory state can't be read, a fixed fallback importance is passed on.
                400
            }
        }

        @JvmStatic
        fun systemForeground(context: Context): Boolean {
            // Passes true where onStartJob passes appForeground, so only the interactive and
            // importance readings differ between the two checks.
            return SyncBackgroundCore.appInForeground(true, interactive(context), importance())
        }

        @JvmStatic
        fun schedule(context: Context, on: Boolean): Boolean {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Turning the job off cancels any pending job and always reports true.
            if (!on) {
                scheduler.cancel(JOB_ID)
                return true
            }
            // This is null when no job is pending. When jobNeedsUpdate says the existing job is
            // adequate, it is left untouched and true is returned.
            val existing = scheduler.getPendingJob(JOB_ID)?.networkType
            if (!SyncBackgroundCore.jobNeedsUpdate(existing)) return true
            try {
                val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // Written only once, so later reschedules keep the earliest time; write errors are
                // ignored.
                if (prefs.getLong(FIRST_SCHEDULED, 0L) == 0L) {
                    prefs.edit().putLong(FIRST_SCHEDULED, System.currentTimeMillis()).apply()
                }
            } catch (_: Exception) {
            }
            val builder = JobInfo.Builder(JOB_ID, ComponentName(context, SyncBackgroundJob::class.java))
                // JobScheduler imposes a 15 minute floor on periodic work.
                .setPeriodic(15 * 60 * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(false)
            // True only when the scheduler returns RESULT_SUCCESS.
            return scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS
        }

        private fun log(message: String) {
            try {
                Log.i(TAG, message)
            } catch (_: Throwable) {
            }
        }

        private fun code(exception: Throwable): String {
            val message = exception.message ?: ""
            // The message is used as the code only when all of it matches the pattern, for example
            // "timeout". A message such as "Connection reset" is replaced by the class's simple
            // name, which keeps free text out of the log.
            return if (Regex("[a-z][a-z0-9_]{0,60}").matches(message)) message else exception.javaClass.simpleName
        }

        @JvmStatic
        fun clearLost(context: Context, key: String) {
            try {
                val lost = lostPairings(context)
                // Rewrites the stored map only when the key was actually present.
                if (lost.remove(key) != null) saveLost(context, lost)
            } catch (_: Exception) {
            }
        }

        @JvmStatic
        fun markStarted(context: Context) {
            try {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong(LAST_START, System.currentTimeMillis())
                    .apply()
            } catch (_: Exception) {
            }
        }

        @JvmStatic
        fun health(context: Context): String {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // "scheduled" is the inverse of jobNeedsUpdate on the pending job's network type, so
            // it is true only when that check accepts the current job.
            return JSONObject()
                .put("scheduled", !SyncBackgroundCore.jobNeedsUpdate(scheduler.getPendingJob(JOB_ID)?.networkType))
                .put("lastStartAt", prefs.getLong(LAST_START, 0L))
                .put("firstScheduledAt", prefs.getLong(FIRST_SCHEDULED, 0L))
                .put("lastRunAt", prefs.getLong(LAST_RUN, 0L))
                .put("lastResult", prefs.getString(LAST_RESULT, lastResult))
                .toString()
        }

        private fun lostPairings(context: Context): MutableMap<String, String> {
            // Missing or unparsable stored JSON yields an empty map, so a corrupt record does not
            // stop a run.
            val out = HashMap<String, String>()
            return try {
                val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(LOST, null)
                if (raw == null) {
                    out
                } else {
                    val json = JSONObject(raw)
                    val keys = json.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // optString turns any non-string value into its string form.
                        out[key] = json.optString(key)
                    }
                    out
                }
            } catch (_: Exception) {
                out
            }
        }

        private fun saveLost(context: Context, lost: Map<String, String>) {
            val json = JSONObject()
            // Replaces the whole stored record with the current map.
            for (item in lost) json.put(item.key, item.value)
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(LOST, json.toString())
                .apply()
        }

        @JvmStatic
        fun metered(context: Context): Boolean {
            return try {
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Treat an unknown network as metered.
                manager.isActiveNetworkMetered
            } catch (_: Throwable) {
                // A network that can't be queried is also treated as metered.
                true
            }
        }

        private fun trafficBytes(): Long {
            return try {
                val uid = android.os.Process.myUid()
                // Negative counter readings are clamped to zero, so an unsupported counter
                // contributes nothing.
                val rx = max(0L, TrafficStats.getUidRxBytes(uid))
                val tx = max(0L, TrafficStats.getUidTxBytes(uid))
                rx + tx
            } catch (_: Throwable) {
                0L
            }
        }

        @JvmStatic
        fun runOnce(context: Context): Int {
            // Only the posted count is returned; a busy run therefore reports 0.
            return runOnceResult(context, "job").posted
        }

        @JvmStatic
        fun runOnceResult(context: Context, source: String): RunResult {
            // A non-blocking check: a second caller logs and returns ran=false rather than running
            // the hosts twice.
            if (!RUN_LOCK.tryLock()) {
                log("run busy source=$source")
                return RunResult(0, 0, 0, 0, false)
            }
            try {
                return runLocked(context, source)
            } finally {
                RUN_LOCK.unlock()
            }
        }

        private fun runLocked(context: Context, source: String): RunResult {
            try {
                // Any failure here is ignored so the run continues.
                TunnelNetwork.install(context)
            } catch (_: Throwable) {
            }
            val metered = metered(context)
            // Snapshot for the byte count reported at the end of the run.
            val startBytes = trafficBytes()
            val store = SyncStore.background(context)
            var hosts = 0
            val devices = try {
                // hosts counts every saved device, including those later skipped. If reading the
                // registry fails, hosts stays 0 and the loop does not run.
                SyncBackgroundSession.savedDevices(context).also { hosts = it.size }
            } catch (exception: Exception) {
                log("registry failed code=${code(exception)}")
                emptyList()
            }
            val lost = lostPairings(context)
            var posted = 0
            var failures = 0
            var lostCount = 0
            var changed = false
            log("run start source=$source hosts=${devices.size} lostMarked=${lost.size} metered=$metered permission=${SyncNotifier.permission(context)}")
            for (device in devices) {
                val hostLog = SyncBackgroundCore.shortHash(device.hostId)
                val secret = try {
                    DeviceSecure.read(context, device.key)
                } catch (_: Exception) {
                    null
                }
                // The hash of the stored secret, passed to skipLost and saved if trust is lost, so
                // a changed secret gives a hash different from the recorded one.
                val secretHash = secret?.let { LanTrustCrypto.digest(it.toByteArray(Charsets.UTF_8)) } ?: ""
                if (SyncBackgroundCore.skipLost(lost, device.key, secretHash)) {
                    log("skip lost h=$hostLog")
                    // Skipped hosts are counted as lost, not as failures.
                    lostCount++
                    continue
                }
                try {
                    val session = try {
                        SyncBackgroundSession.open(context, device)
                    } catch (exception: Exception) {
                        log("open failed h=$hostLog code=${code(exception)}")
                        // Rethrown so the outer catch can classify it as lost trust or as a
                        // failure.
                        throw exception
                    }
                    log("open ok h=$hostLog")
                    // A successful open clears any lost mark, and changed makes the map get saved
                    // after the loop.
                    if (lost.remove(device.key) != null) changed = true
                    val ready = session.agentSyncReady()
                    log("agentSync h=$hostLog ready=$ready")
                    // A host that isn't ready counts as neither posted nor failed.
                    if (!ready) continue
                    // session.call is adapted into the operation/body callback; metered is passed
                    // through to the pull.
                    val stats = SyncBackgroundCore.pullAttentionStats(store, device.hostId, { operation, body ->
                        session.call(operation, body)
                    }, metered)
                    log("pull h=$hostLog pages=${stats.pages} items=${stats.items} applied=${stats.applied} unknownConversation=${stats.unknown} restarted=${stats.restarted} cursorAdvanced=${stats.cursorAdvanced}")
                    val reminders = SyncBackgroundCore.pendingReminders(
                        store,
                        device.hostId,
                        ApprovalSettings.paused(context),
                        ReminderSettings.finished(context)
                    )
                    log("reminders h=$hostLog pending=${reminders.size}")
                    for (reminder in reminders) {
                        // getString throws if itemId or conversationId is missing. That aborts the
                        // remaining reminders for this host, and the outer catch handles the
                        // exception.
                        val itemId = reminder.getString("itemId")
                        val result = SyncNotifier.postReason(
                            context,
                            device.hostId,
                            itemId,
                            reminder.getString("conversationId"),
                            reminder.optString("kind"),
                            SyncBackgroundCore.reminderMessageItem(reminder)
                        )
                        log("post h=$hostLog kind=${reminder.optString("kind")} result=$result")
                        // Only an "ok" result calls markNotified; any other result leaves the item
                        // unmarked.
                        if (result == "ok") {
                            SyncBackgroundCore.markNotified(store, device.hostId, itemId, System.currentTimeMillis())
                            log("notified h=$hostLog")
                            posted++
                        }
                    }
                } catch (exception: Exception) {
                    // trustLost judges from the exception message. When it is true, the current
                    // secret hash is recorded under the device key.
                    if (SyncBackgroundCore.trustLost(exception.message)) {
                        lost[device.key] = secretHash
                        lostCount++
                        changed = true
                    } else {
                        failures++
                        log("host failed h=$hostLog code=${code(exception)}")
                    }
                }
            }
            // Saved only when a mark was added or removed during this run.
            if (changed) {
                try {
                    saveLost(context, lost)
                } catch (_: Exception) {
                }
            }
            lastRunAt = System.currentTimeMillis()
            // Clamped so that an end reading below the start reading gives 0 rather than a
            // negative value.
            val consumed = max(0L, trafficBytes() - startBytes)
            // For example "hosts=2 posted=1 failures=0 lost=1 source=job metered=false
            // bytes=5120".
            lastResult = "hosts=$hosts posted=$posted failures=$failures lost=$lostCount source=$source metered=$metered bytes=$consumed"
            try {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong(LAST_RUN, lastRunAt)
                    .putString(LAST_RESULT, lastResult)
                    .apply()
            } catch (_: Exception) {
            }
            log("run end $lastResult")
            return RunResult(hosts, posted, failures, lostCount, true)
        }
    }

    /**
     * Kept so onStopJob can interrupt the running worker.
     */
    @Volatile
    private var worker: Thread? = null

    override fun onStartJob(params: JobParameters): Boolean {
        markStarted(applicationContext)
        val interactive = interactive(applicationContext)
        val importance = importance()
        val foreground = SyncBackgroundCore.appInForeground(appForeground, interactive, importance)
        log("start job js=$appForeground interactive=$interactive importance=$importance skip=$foreground")
        // Returning false tells the scheduler no work is pending, so this period ends without a
        // run.
        if (foreground) {
            return false
        }
        val thread = Thread {
            try {
                runOnce(applicationContext)
            } catch (exception: Throwable) {
                // Caught here so jobFinished is still reached.
                lastResult = "failed"
                log("run failed code=${code(exception)}")
            }
            // wantsReschedule is false, so nothing is retried before the next period.
            jobFinished(params, false)
        }
        worker = thread
        thread.start()
        // True keeps the job active until the worker calls jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Interrupt only signals the thread; the run keeps RUN_LOCK until it returns. False asks
        // for no reschedule.
        worker?.interrupt()
        return false
    }
}
