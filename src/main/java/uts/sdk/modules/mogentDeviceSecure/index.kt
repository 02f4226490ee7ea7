/*
 * The module's entry functions that UniUTSMethodRegister calls by method id (the pairing
 * credential, store, preparse, LAN-trust and app-update ones live in their own files). Each takes
 * the app context or the current activity from UTSAndroid and hands on to the class that does the
 * work; Number arguments are narrowed with toInt(). A missing app context fails with a
 * NullPointerException, as nothing here can run without it. Activity starts go through the current
 * activity, or through the app context as a new task when there is none, and report false when no
 * activity takes the intent.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import org.json.JSONObject

private fun moduleContext(): Context = UTSAndroid.getAppContext()!!

/** Starts the intent from the current activity, else from the app context as a new task. */
private fun startFromApp(intent: Intent): Boolean = try {
    val activity = UTSAndroid.getUniActivity()
    if (activity != null) activity.startActivity(intent)
    else moduleContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    true
} catch (_: ActivityNotFoundException) {
    false
}

/** Only http and https links (scheme in any case) are opened; anything else gives false. */
fun openChatWebLink(link: String): Boolean {
    val uri = Uri.parse(link).normalizeScheme()
    if (uri.scheme != "http" && uri.scheme != "https") return false
    return startFromApp(Intent(Intent.ACTION_VIEW, uri))
}

fun syncStoreFileBytes(): Number = SyncStore.fileBytes(moduleContext())

fun syncNotificationPermission(): String = SyncNotifier.permission(moduleContext())

/**
 * From API 33 the runtime asks for POST_NOTIFICATIONS on the current activity (false without
 * one); below 33 no runtime permission exists, so the answer is whether notifications are on.
 */
fun requestSyncNotificationPermission(cb: (Boolean) -> Unit) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        cb(SyncNotifier.permission(moduleContext()) == "granted")
        return
    }
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        cb(false)
        return
    }
    UTSAndroid.requestSystemPermission(activity, UTSArray(listOf(Manifest.permission.POST_NOTIFICATIONS)),
        { allGranted, _ -> cb(allGranted) }, { _, _ -> cb(false) })
}

fun postSyncNotification(host: String, itemId: String, conversationId: String, kind: String, messageItemId: String): Boolean =
    SyncNotifier.post(moduleContext(), host, itemId, conversationId, kind, messageItemId)

fun onSyncNotificationTarget(cb: () -> Unit) {
    SyncNotifier.setTargetListener(cb)
}

fun consumeSyncNotificationTarget(): String = SyncNotifier.consumeTarget(moduleContext())

fun scheduleSyncBackground(on: Boolean): Boolean = SyncBackgroundJob.schedule(moduleContext(), on)

fun setSyncAppForeground(on: Boolean) {
    SyncBackgroundJob.appForeground = on
}

fun markSyncPairingTrusted(key: String) {
    SyncBackgroundJob.clearLost(moduleContext(), key)
}

fun syncAppInForeground(): Boolean = SyncBackgroundJob.systemForeground(moduleContext())

/** The job's in-memory state; syncBackgroundHealth gives the persisted one. */
fun syncBackgroundStatus(): String = JSONObject()
    .put("appForeground", SyncBackgroundJob.appForeground)
    .put("lastRunAt", SyncBackgroundJob.lastRunAt)
    .put("lastResult", SyncBackgroundJob.lastResult)
    .toString()

fun syncBackgroundHealth(): String = SyncBackgroundJob.health(moduleContext())

fun deviceVendor(): String = Build.MANUFACTURER ?: ""

/**
 * kind "notifications" opens the app's notification settings, "app" the app's details and
 * "battery" the battery-optimisation list; any other kind gives false.
 */
fun openSystemSettings(kind: String): Boolean {
    val packageName = moduleContext().packageName
    val intent = when (kind) {
        "notifications" -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        "app" -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        "battery" -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        else -> return false
    }
    return startFromApp(intent)
}

fun setSyncKeepAlive(on: Boolean, hosts: Number): Boolean = SyncKeepAliveService.setEnabled(moduleContext(), on, hosts.toInt())

fun ensureSyncKeepAlive(hosts: Number): String = SyncKeepAliveService.ensure(moduleContext(), hosts.toInt())

fun syncKeepAliveState(): String = SyncKeepAliveService.state(moduleContext())

fun installTunnelNetwork() {
    TunnelNetwork.install(moduleContext())
}

fun currentNetworkType(): String = TunnelNetwork.networkType()

fun installCrashLog() {
    CrashLog.install(moduleContext())
}

fun setCrashPage(page: String) {
    CrashLog.page = page
}

fun recordJsError(type: String, stack: String, page: String) {
    CrashLog.recordJs(moduleContext(), type, stack, page)
}

fun crashDiagnostics(limit: Number): String = CrashLog.diagnostics(moduleContext(), limit.toInt())

fun clearCrashLog() {
    CrashLog.clear(moduleContext())
}

fun crashForTest() {
    CrashLog.crashForTest()
}

fun shareText(text: String, subject: String): Boolean =
    CrashLog.share(moduleContext(), UTSAndroid.getUniActivity(), text, subject)

/** Without a current activity there is no window, reported as NativeWindow does. */
fun windowMetrics(): String =
    NativeWindow.snapshot(UTSAndroid.getUniActivity() ?: throw IllegalStateException("MOGENT_WINDOW_UNAVAILABLE"))

fun enableUserRotation(): Boolean {
    val activity = UTSAndroid.getUniActivity() ?: return false
    return NativeWindow.enableUserRotation(activity)
}

fun approvalsPaused(): Boolean = ApprovalSettings.paused(moduleContext())

fun setApprovalsPaused(on: Boolean): Boolean = ApprovalSettings.set(moduleContext(), on)

fun reminderSoundSettings(): String = ReminderSettings.json(moduleContext())

fun setReminderSoundSetting(key: String, on: Boolean): Boolean = ReminderSettings.set(moduleContext(), key, on)

fun playReminderCue(channel: String) {
    SyncNotifier.playCue(moduleContext(), channel)
}
