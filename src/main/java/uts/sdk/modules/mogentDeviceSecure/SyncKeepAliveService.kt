/*
 * Keeps a foreground service alive that, while a stored flag is on, wakes on an alarm, runs one
 * background sync round on its own handler thread, and schedules the next wake with a delay from
 * KeepAliveCore. The companion functions are the entry points. setEnabled stores the flag and
 * calls ensure, which asks KeepAliveCore whether to start or stop the service. The running flag
 * and the preferences for last run, last result and next wake are shared state, and state()
 * reports them as JSON. Every tick ends by scheduling the next one unless the core answers "stop".
 */
package uts.sdk.modules.mogentDeviceSecure

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import org.json.JSONException
import org.json.JSONObject

/**
 * 保持提醒连接的前台服务。AlarmManager 定时唤醒本服务，每次唤醒执行一轮同步并安排下一次唤醒。
 */
class SyncKeepAliveService : Service() {

  /**
   * Failure count for this service instance, updated through failuresAfter after each round and
   * fed into nextDelayMs.
   */
  private var failures = 0
  private var handler: Handler? = null
  private var worker: HandlerThread? = null

  override fun onCreate() {
    super.onCreate()
    // Ticks run on this dedicated looper, so sync work and the wake lock stay off the main thread.
    val thread = HandlerThread("MoGentKeepAlive")
    thread.start()
    worker = thread
    handler = Handler(thread.looper)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // If startForeground is refused, the service stops itself and returns START_NOT_STICKY so it
    // is not recreated.
    if (!promote()) {
      stopSelf()
      return START_NOT_STICKY
    }
    // Set only after promotion succeeds; ensure reads it to decide whether a start is needed.
    running = true
    // A start and an alarm tick run the same round; the action only changes this log line.
    log("command action=${if (intent?.action == ACTION_TICK) "tick" else "start"}")
    handler?.post { tick() }
    // START_STICKY lets the system restart the service after it is killed.
    return START_STICKY
  }

  override fun onDestroy() {
    running = false
    try {
      // Cancelling the pending alarm stops further tick intents from reviving a destroyed service.
      cancelTick(this)
    } catch (_: Throwable) {
    }
    worker?.quitSafely()
    worker = null
    handler = null
    log("destroyed")
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  private fun promote(): Boolean {
    return try {
      val notification = notification()
      // From Android 14, startForeground must be given a service type; the remote-messaging type
      // is used.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(
          NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
        )
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
      true
    } catch (error: Exception) {
      log("foreground refused code=${error.javaClass.simpleName}")
      false
    }
  }

  private fun notification(): Notification {
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // The channel is created only when missing, so later starts reuse the existing one.
    if (manager.getNotificationChannel(CHANNEL) == null) {
      val channel = NotificationChannel(
        CHANNEL,
        "保持提醒连接",
        NotificationManager.IMPORTANCE_LOW
      ).apply {
        description =
          "开启「保持提醒连接」时常驻，用于定期检查电脑上需要你处理的事项；可把这个渠道设为静默"
        setShowBadge(false)
      }
      manager.createNotificationChannel(channel)
    }
    val builder = Notification.Builder(this, CHANNEL)
      .setSmallIcon(applicationInfo.icon)
      .setContentTitle("DuoGent 正在保持提醒连接")
      .setContentText("定期检查电脑上需要你处理的事项，可在「我的 → 提醒与通知」关闭")
      .setOngoing(true)
      .setShowWhen(false)
    // Tapping opens the app's launch activity when one exists; request code 2 keeps this separate
    // from the tick intent's code 1.
    packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
      builder.setContentIntent(
        PendingIntent.getActivity(
          this,
          2,
          launch,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
      )
    }
    return builder.build()
  }

  private fun tick() {
    // Cleared only when the core says "stop", so the finally block does not schedule another wake.
    var rescheduleAllowed = true
    val lock = try {
      val power = getSystemService(POWER_SERVICE) as PowerManager
      power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MoGent:keepalive").apply {
        // Not reference-counted, so a single release frees the lock.
        setReferenceCounted(false)
      }
    } catch (_: Throwable) {
      null
    }
    try {
      // The 45-second timeout frees the lock even if the release below never runs.
      lock?.acquire(KeepAliveCore.WAKE_LOCK_MS)
      // The command is derived from the stored flag and the saved device count.
      val command = KeepAliveCore.command(enabled(this), hosts(this))
      if (command == "stop") {
        rescheduleAllowed = false
        log("tick stop")
        stopSelf()
        return
      }
      // App 在前台时跳过这一轮：不计成败，照常安排下一次唤醒。
      if (SyncBackgroundJob.systemForeground(this)) {
        log("tick skip foreground")
        record(null)
        return
      }
      val run = SyncBackgroundJob.runOnceResult(this, "keepalive")
      // Passes the previous count, the host count, this round's failures and whether the round
      // ran.
      failures = KeepAliveCore.failuresAfter(failures, run.hosts, run.failures, run.ran)
      record(if (run.ran) SyncBackgroundJob.lastResult else null)
    } catch (error: Throwable) {
      // An exception counts as a round over one host that ran and failed once.
      failures = KeepAliveCore.failuresAfter(failures, 1, 1, true)
      log("tick failed code=${error.javaClass.simpleName}")
    } finally {
      // Scheduling in finally keeps the chain going after skipped, failed or throwing rounds.
      if (rescheduleAllowed) {
        scheduleNext()
      }
      try {
        if (lock?.isHeld == true) {
          lock.release()
        }
      } catch (_: Throwable) {
      }
    }
  }

  private fun record(result: String?) {
    // Null means nothing to record; the stored values stay as they were.
    if (result == null) return
    try {
      prefs(this).edit()
        .putLong(LAST_RUN, System.currentTimeMillis())
        .putString(LAST_RESULT, result)
        .apply()
    } catch (_: Throwable) {
    }
  }

  private fun scheduleNext() {
    // Because the flag is checked here, turning it off ends the chain after the current tick.
    if (!enabled(this)) return
    val delay = KeepAliveCore.nextDelayMs(
      SyncBackgroundJob.interactive(this),
      SyncBackgroundJob.metered(this),
      failures
    )
    try {
      val alarm = getSystemService(ALARM_SERVICE) as AlarmManager
      // An elapsed-realtime wakeup alarm that may fire during idle. For example, a delay of 300000
      // ms logs "next in=300s".
      alarm.setAndAllowWhileIdle(
        AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + delay,
        tickIntent(this)
      )
      // A wall-clock copy of the wake time, kept so state() can report it.
      prefs(this).edit().putLong(NEXT_AT, System.currentTimeMillis() + delay).apply()
      log("next in=${delay / 1000}s failures=$failures")
    } catch (error: Throwable) {
      log("schedule failed code=${error.javaClass.simpleName}")
    }
  }

  companion object {
    private const val TAG = "MoGentKeep"
    private const val CHANNEL = "mogent-keep-alive"
    private const val PREFS = "mogent_sync_keepalive"
    private const val ENABLED = "enabled"
    private const val LAST_RUN = "lastRunAt"
    private const val LAST_RESULT = "lastResult"
    private const val NEXT_AT = "nextAt"
    private const val NOTIFICATION_ID = 0x4D474B41
    private const val ACTION_TICK = "com.example.duogent.KEEP_ALIVE_TICK"

    @JvmStatic
    @Volatile
    var running = false

    private fun log(message: String) {
      try {
        Log.i(TAG, message)
      } catch (_: Throwable) {
      }
    }

    private fun prefs(context: Context): SharedPreferences =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @JvmStatic
    fun enabled(context: Context): Boolean = try {
      // Defaults to off, and a read failure also counts as off.
      prefs(context).getBoolean(ENABLED, false)
    } catch (_: Throwable) {
      false
    }

    private fun hosts(context: Context): Int = try {
      // A failure to read the saved devices counts as zero hosts.
      SyncBackgroundSession.savedDevices(context).size
    } catch (_: Throwable) {
      0
    }

    @JvmStatic
    fun setEnabled(context: Context, on: Boolean, hostCount: Int): Boolean {
      try {
        // The flag is written before ensure, so ensure and later ticks see the new value.
        prefs(context).edit().putBoolean(ENABLED, on).apply()
      } catch (_: Throwable) {
        return false
      }
      val action = ensure(context, hostCount)
      // Turning off always reports true. Turning on is true only for "start", "keep" or "idle", so
      // "failed" gives false.
      return !on || action == "start" || action == "keep" || action == "idle"
    }

    @JvmStatic
    fun ensure(context: Context, hostCount: Int): String {
      var action = KeepAliveCore.action(
        enabled(context),
        running,
        hostCount,
        SyncBackgroundJob.systemForeground(context)
      )
      if (action == "start") {
        // A failed start is returned to the caller as "failed".
        if (!start(context)) action = "failed"
      } else if (action == "stop") {
        stop(context)
      }
      log("ensure hosts=$hostCount result=$action")
      return action
    }

    @JvmStatic
    fun startFromBoot(context: Context): Boolean = start(context)

    private fun start(context: Context): Boolean {
      return try {
        // startForegroundService requires the service to call startForeground soon; promote does
        // this in onStartCommand.
        context.startForegroundService(Intent(context, SyncKeepAliveService::class.java))
        true
      } catch (error: Exception) {
        log("start failed code=${error.javaClass.simpleName}")
        false
      }
    }

    private fun stop(context: Context) {
      try {
        // The alarm is cancelled before stopService, so a pending tick cannot restart the service.
        cancelTick(context)
      } catch (_: Throwable) {
      }
      try {
        context.stopService(Intent(context, SyncKeepAliveService::class.java))
      } catch (_: Throwable) {
      }
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun state(context: Context): String {
      val preferences = prefs(context)
      // Missing values report as 0 or an empty string.
      return JSONObject()
        .put(ENABLED, enabled(context))
        .put("running", running)
        .put(LAST_RUN, preferences.getLong(LAST_RUN, 0L))
        .put(LAST_RESULT, preferences.getString(LAST_RESULT, "") ?: "")
        .put(NEXT_AT, preferences.getLong(NEXT_AT, 0L))
        .toString()
    }

    private fun tickIntent(context: Context): PendingIntent =
      PendingIntent.getService(
        context,
        1,
        Intent(context, SyncKeepAliveService::class.java).setAction(ACTION_TICK),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

    private fun cancelTick(context: Context) {
      val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      alarm.cancel(tickIntent(context))
    }
  }
}
