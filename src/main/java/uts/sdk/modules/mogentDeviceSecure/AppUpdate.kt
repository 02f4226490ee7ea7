/*
 * Downloads an APK update into the app's cache, verifies it, and installs it, reporting progress
 * to a callback as JSON strings with a "state" field. run starts a background thread that calls
 * work. work reuses or downloads the file, checks size, hash, package name, version code and
 * signer, and checks the install permission. It then hands the APK either to
 * AppUpdateInstallActivity through a content URI (API 30 and below) or to a PackageInstaller
 * session. The flag running allows only one update at a time. On the content route, contentReport
 * keeps the callback alive until contentFinished clears both.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File
import java.security.MessageDigest

import org.json.JSONObject

object AppUpdate {
    /**
     * The status broadcast is scoped by setPackage and a RECEIVER_NOT_EXPORTED registration, so
     * only this app's session commit delivers it.
     */
    private const val ACTION_STATUS = "com.example.updater.UPDATE_STATUS"
    /**
     * Holds the single session-status receiver; listen unregisters the previous one before
     * replacing it.
     */
    @Volatile private var receiver: BroadcastReceiver? = null
    /**
     * Non-null only while the content-URI route waits for contentConfirm or contentFinished.
     */
    @Volatile private var contentReport: ((String) -> Unit)? = null
    /**
     * Set by run and cleared when the worker thread ends, or later by contentFinished on the
     * content-URI route.
     */
    @Volatile private var running = false

    /**
     * Builds the base status object; failure results add a "code" field to it.
     */
    fun state(name: String): JSONObject = JSONObject().put("state", name)

    /**
     * If the package info can't be read, versionCode is 0 and versionName and signerSha256 are
     * empty strings.
     */
    @JvmStatic fun installedInfo(context: Context): String {
        val pm = context.packageManager
        val installed = packageInfo(pm, context.packageName, null)
        return JSONObject()
            .put("applicationId", context.packageName)
            .put("versionCode", versionCodeOf(installed))
            .put("versionName", installed?.versionName ?: "")
            .put("signerSha256", if (installed == null) "" else signerOf(installed))
            .put("sdkInt", Build.VERSION.SDK_INT)
            .toString()
    }

    private fun packageInfo(pm: PackageManager, pkg: String, archive: String?): PackageInfo? {
        return try {
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            // With an archive path, the APK file is parsed without installing it; any exception
            // yields null.
            if (archive != null) pm.getPackageArchiveInfo(archive, flags) else pm.getPackageInfo(pkg, flags)
        } catch (_: Throwable) { null }
    }

    private fun versionCodeOf(info: PackageInfo?): Long = when {
        info == null -> 0L
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> info.longVersionCode
        else -> @Suppress("DEPRECATION") info.versionCode.toLong()
    }

    /**
     * Returns the SHA-256 hex of the last certificate in the signer array, or an empty string when
     * there are multiple signers, no signers, or any error.
     */
    private fun signerOf(info: PackageInfo): String = try {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signing = info.signingInfo
            if (signing != null && !signing.hasMultipleSigners()) signing.signingCertificateHistory else null
        } else @Suppress("DEPRECATION") info.signatures
        if (signers.isNullOrEmpty()) "" else MessageDigest.getInstance("SHA-256")
            .digest(signers[signers.size - 1].toByteArray()).let { AppUpdateCore.hex(it) }
    } catch (_: Throwable) { "" }

    /**
     * Synchronized so that the check and set of running are atomic; the work runs on a new thread
     * with the application context, so no Activity is held.
     */
    @JvmStatic @Synchronized fun run(context: Context, input: String, report: (String) -> Unit) {
        if (running) { report(state("failed").put("code", "update_busy").toString()); return }
        running = true
        val app = context.applicationContext
        Thread {
            try {
                // work returns a JSON result only for early exits (failure or permission); after
                // handing off to an installer it returns null, and that route reports by itself.
                val errorResult = work(app, JSONObject(input), report)
                if (errorResult != null) report(errorResult.toString())
            } catch (_: Throwable) {
                try {
                    report(state("failed").put("code", "update_failed").toString())
                } finally {
                    if (contentReport == null) running = false
                }
            } finally {
                // While contentReport is set, running stays true after this thread ends;
                // contentFinished releases it later.
                if (contentReport == null) running = false
            }
        }.start()
    }

    private fun work(context: Context, meta: JSONObject, report: (String) -> Unit): JSONObject? {
        val expected = meta.optString("sha256")
        val size = meta.optLong("size")
        val folder = File(context.cacheDir, "updates").apply { mkdirs() }
        // Deletes cached files whose names don't start with the expected hash, so older downloads
        // don't pile up.
        folder.listFiles()?.forEach { f -> if (!f.name.startsWith(expected)) f.delete() }
        val apk = File(folder, "$expected.apk")
        // A cached APK is reused only if its length equals size and its SHA-256 equals the
        // expected hash; otherwise it is downloaded again with progress reports.
        if (!apk.exists() || apk.length() != size || expected != fileSha(apk)) {
            val url = meta.optString("url")
            val downloadError = AppUpdateCore.download(
                url, size, expected, apk, AppUpdateCore.RELEASE_PREFIXES
            ) { p -> report(JSONObject().put("state", "downloading")
                .put("received", p.received).put("total", p.total).put("speed", p.bytesPerSec)
                .put("eta", p.etaSec).put("resumed", p.resumed).toString()) }
            // download returns an empty string on success and an error code otherwise.
            if (downloadError.isNotEmpty()) return state("failed").put("code", downloadError)
        }
        report(state("verifying").toString())
        val pm = context.packageManager
        val installed = packageInfo(pm, context.packageName, null)
        val archive = packageInfo(pm, context.packageName, apk.path)
        if (installed == null || archive == null) {
            apk.delete()
            return state("failed").put("code", "update_package_mismatch")
        }
        // Compares the expected facts (meta versionCode, installed signer) with what the archive
        // declares and with the installed version code; a non-empty result is the error code.
        val mismatch = AppUpdateCore.verifyArchive(
            ArchiveFacts(context.packageName, meta.optLong("versionCode"), signerOf(installed)),
            ArchiveFacts(archive.packageName ?: "", versionCodeOf(archive), signerOf(archive)),
            versionCodeOf(installed),
        )
        // The installed signer must also match signerSha256 from meta; on any mismatch the APK is
        // deleted so it isn't reused.
        if (mismatch.isNotEmpty() || signerOf(installed) != meta.optString("signerSha256")) {
            apk.delete()
            return state("failed").put("code", mismatch.ifEmpty { "update_signer_mismatch" })
        }
        // Without the install permission, the settings screen is opened and "permission" is
        // returned; the caller must call run again once it is granted.
        if (!pm.canRequestPackageInstalls()) {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try { context.startActivity(intent) } catch (_: Throwable) {}
            return state("permission")
        }
        report(state("installing").toString())
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) installWithContentUri(context, apk, report) else install(context, apk, report)
        return null
    }

    /**
     * Reads the file in 64 KiB chunks so large APKs aren't loaded whole; any read error returns an
     * empty string.
     */
    private fun fileSha(file: File): String = try {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val count = input.read(buf)
                if (count < 0) break
                md.update(buf, 0, count)
            }
        }
        AppUpdateCore.hex(md.digest())
    } catch (_: Throwable) { "" }

    // Used on API 30 and below: hands the APK to AppUpdateInstallActivity as a
    // content:// URI; the result arrives through contentConfirm/contentFinished.
    // This branch never logs the URI.
    private fun installWithContentUri(context: Context, apk: File, report: (String) -> Unit) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
        // Set before the activity starts so its callbacks can reach this run's report.
        contentReport = report
        try {
            Log.i("MoGentUpdate", "installer route=content sdk=${Build.VERSION.SDK_INT}")
            context.startActivity(
                Intent(context, AppUpdateInstallActivity::class.java)
                    .setData(uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Throwable) {
            // Cleared so the worker's finally resets running; the thrown exception surfaces as
            // update_failed in run.
            contentReport = null
            throw IllegalStateException("update_install_failed")
        }
    }

    internal fun contentConfirm() { contentReport?.invoke(state("confirm").toString()) }

    /**
     * The state is cleared before report is invoked, so the callback may start a new run.
     */
    internal fun contentFinished(success: Boolean) {
        val report = contentReport
        contentReport = null
        running = false
        report?.invoke(
            if (success) state("done").toString()
            else state("failed").put("code", "update_install_aborted").toString()
        )
    }

    /**
     * Streams the APK into one session entry named base.apk, fsyncs it, then commits with a
     * broadcast PendingIntent that carries the result.
     */
    private fun install(context: Context, apk: File, report: (String) -> Unit) {
        Log.i("MoGentUpdate", "installer route=session sdk=${Build.VERSION.SDK_INT}")
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
        }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("base.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { input -> input.copyTo(out) }
                session.fsync(out)
            }
            // The receiver is registered before commit so that no status broadcast is missed.
            listen(context, report)
            val intent = Intent(ACTION_STATUS).setPackage(context.packageName)
            // On API 31 and above the PendingIntent must be mutable so the installer can add its
            // status extras.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            session.commit(PendingIntent.getBroadcast(context, sessionId, intent, flags).intentSender)
        }
    }

    private fun listen(context: Context, report: (String) -> Unit) {
        // Failures to unregister, such as an already unregistered receiver, are ignored.
        receiver?.let { runCatching { context.unregisterReceiver(it) } }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // A broadcast with no status extra counts as a failure.
                when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                    // The system needs user confirmation: its intent is launched and "confirm" is
                    // reported; the final status arrives later on this same receiver.
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        @Suppress("DEPRECATION")
                        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        if (confirm == null) return report(state("failed").put("code", "update_install_failed").toString())
                        try {
                            c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            report(state("confirm").toString())
                        } catch (_: Throwable) {
                            report(state("failed").put("code", "update_install_failed").toString())
                        }
                    }
                    PackageInstaller.STATUS_SUCCESS -> report(state("done").toString())
                    PackageInstaller.STATUS_FAILURE_ABORTED -> report(state("failed").put("code", "update_install_aborted").toString())
                    else -> report(state("failed").put("code", "update_install_failed").toString())
                }
            }
        }
        ContextCompat.registerReceiver(context, receiver, IntentFilter(ACTION_STATUS), ContextCompat.RECEIVER_NOT_EXPORTED)
    }
}
