/*
 * The Android system's part, as the example and the tests play it under Robolectric, which leaves
 * these acts to its caller: the process ending on an uncaught exception, the user's answer to a
 * permission dialog and tap on a notification, the job scheduler running the app's jobs, the boot
 * broadcast, services started and stopped, alarms going off, the screen going off and on, the
 * display drawing the activity's window, the package manager's facts of the installed app and of a
 * package file, the package installer's answers, and the device's HTTPS proxy setting.
 */
package uts.sdk.modules.example

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.PixelCopy
import java.io.File
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import okhttp3.tls.HandshakeCertificates
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers
import uts.sdk.modules.DCloudUniScanCode.cameraPicture

object AndroidSystem {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /** The running services, one instance a class, as the system keeps them. */
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0
    /** The posted notifications by tag and id, the newest (or newest updated) last. */
    private val posted = LinkedHashMap<Pair<String?, Int>, Notification>()

    /** The system's last uncaught-exception handler ended the app's process with this error. */
    class ProcessEnded(error: Throwable) : RuntimeException("the app's process ended: $error", error)

    /** A new app: no service runs and nothing is posted yet; the scanner's camera sees nothing. */
    fun reset() {
        services.clear()
        posted.clear()
        installing = null
        cameraPicture = null
        // The system's own last handler, which the app's handlers hand on to: it ends the process.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.setDefaultUncaughtExceptionHandler { _, e -> throw ProcessEnded(e) }
    }

    /**
     * The user allows the permissions; for installing packages, that is the app's "install unknown
     * apps" switch.
     */
    fun grant(vararg permissions: String) {
        shadowOf(app).grantPermissions(*permissions)
        if (Manifest.permission.REQUEST_INSTALL_PACKAGES in permissions) shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    private fun signing(certificateHex: String) = SigningInfo().also {
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(certificateHex)))
    }

    /** The device knows the installed app at this version code, signed with the certificate of these bytes. */
    fun installed(versionCode: Long, certificateHex: String) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            longVersionCode = versionCode
            signingInfo = signing(certificateHex)
        }
    }

    /**
     * What the package parser reads from the package file at path: this app at versionCode, signed
     * with the certificate of these bytes.
     */
    fun archive(path: String, versionCode: Long, certificateHex: String) {
        shadowOf(app.packageManager).setPackageArchiveInfo(path, PackageInfo().apply {
            packageName = app.packageName
            longVersionCode = versionCode
            signingInfo = signing(certificateHex)
        })
    }

    /**
     * The device's HTTPS proxy setting points at this machine's port, and the device trusts this
     * certificate beside its own, as a CA that the user added.
     */
    fun httpsProxy(port: Int, trusted: X509Certificate) {
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", port.toString())
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(trusted).addPlatformTrustedCertificates().build().sslSocketFactory()
        )
    }

    /** The committed install session that waits for the user's answer, and its status receiver. */
    private var installing: Pair<Int, IntentSender>? = null

    private fun installStatus(sessionId: Int, status: Int) =
        Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId).putExtra(PackageInstaller.EXTRA_STATUS, status)

    /**
     * The package installer got a committed session: it asks for the user's confirmation first,
     * reporting STATUS_PENDING_USER_ACTION with the intent of its confirmation screen.
     */
    fun committed(sessionId: Int, status: IntentSender) {
        installing = sessionId to status
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL").putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
        Handler(Looper.getMainLooper()).post {
            status.sendIntent(app, 0, installStatus(sessionId, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm), null, null)
        }
    }

    /**
     * The user confirms (ok) or cancels the waiting install, and the installer reports it. Returns
     * its session id, null when none waits.
     */
    fun install(ok: Boolean): Int? {
        val (sessionId, status) = installing ?: return null
        installing = null
        status.sendIntent(app, 0, installStatus(sessionId, if (ok) PackageInstaller.STATUS_SUCCESS else PackageInstaller.STATUS_FAILURE_ABORTED), null, null)
        return sessionId
    }

    /** The screen goes on or off. */
    fun screen(on: Boolean) = shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(on)

    /**
     * Runs the main thread's work, then what the app asked of the system meanwhile: services it
     * stopped, or that stopped themselves, are destroyed; those it started are created once, then
     * get onStartCommand with each intent. Returns what happened, with the notifications posted.
     */
    fun settle(): List<String> {
        Host.idle()
        val done = ArrayList<String>()
        val shadow = shadowOf(app)
        generateSequence { shadow.nextStoppedService }.forEach { intent ->
            services.remove(intent.component?.className)?.let { stop(it, "stopped", done) }
        }
        generateSequence { shadow.nextStartedService }.forEach { intent ->
            val name = intent.component?.className ?: return@forEach
            val controller = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
                    .also { done.add("service ${it.get().javaClass.simpleName} created") }
            }
            controller.withIntent(intent).startCommand(0, ++startId)
            done.add("service ${controller.get().javaClass.simpleName} onStartCommand ${intent.action ?: "start"}")
        }
        services.values.filter { shadowOf(it.get()).isStoppedBySelf }.forEach { controller ->
            services.values.remove(controller)
            stop(controller, "stopped itself", done)
        }
        val active = app.getSystemService(NotificationManager::class.java)!!.activeNotifications
        posted.keys.retainAll(active.map { it.tag to it.id }.toSet())
        active.filter { posted[it.tag to it.id] !== it.notification }.forEach {
            val note = it.notification
            if (posted.remove(it.tag to it.id) == null) done.add("notification posted: " +
                "${note.extras.getCharSequence(Notification.EXTRA_TITLE)} / ${note.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            posted[it.tag to it.id] = note
        }
        return done
    }

    private fun stop(controller: ServiceController<out Service>, how: String, done: MutableList<String>) {
        controller.destroy()
        done.add("service ${controller.get().javaClass.simpleName} $how, destroyed")
    }

    /**
     * The user taps the newest posted notification: its content intent starts its activity
     * through its lifecycle, and an auto-cancel notification goes away. Null when none is posted.
     */
    fun tap(): Activity? {
        settle()
        val (key, note) = posted.entries.lastOrNull { it.value.contentIntent != null } ?: return null
        if (note.flags and Notification.FLAG_AUTO_CANCEL != 0) {
            app.getSystemService(NotificationManager::class.java)!!.cancel(key.first, key.second)
        }
        val intent = shadowOf(note.contentIntent).savedIntent
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
        // An activity that finishes in onCreate is destroyed without being shown.
        if (controller.get().isFinishing) controller.destroy() else controller.start().postCreate(null).resume().visible()
        return controller.get()
    }

    /** The parameters the job scheduler hands to onStartJob for the job with this id. */
    fun jobParameters(jobId: Int): JobParameters {
        val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
        constructor.isAccessible = true
        // The first int is the job id.
        var ints = 0
        return constructor.newInstance(*constructor.parameterTypes.map {
            when (it) {
                Int::class.javaPrimitiveType -> if (ints++ == 0) jobId else 0
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        }.toTypedArray()) as JobParameters
    }

    /**
     * The scheduler runs each pending job: the JobService its JobInfo names gets onStartJob and,
     * when that returns true, is waited for (at most timeoutMs) until it calls jobFinished.
     * Returns a line a job.
     */
    fun runJobs(timeoutMs: Long = 60_000): List<String> =
        app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.map { info ->
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildService(Class.forName(info.service.className) as Class<JobService>).create()
            val job = controller.get()
            val working = job.onStartJob(jobParameters(info.id))
            val finished = working && until(timeoutMs) { shadowOf(job).isJobFinished }
            controller.destroy()
            "${job.javaClass.simpleName} #${info.id} onStartJob -> $working" +
                if (working) if (finished) ", jobFinished" else ", still running after ${timeoutMs}ms" else ""
        }

    /**
     * Delivers BOOT_COMPLETED to the receivers that the manifest declares for it, and waits (at most
     * timeoutMs) until each one that went async has finished. Returns their names.
     */
    fun bootCompleted(timeoutMs: Long = 30_000): List<String> {
        val intent = Intent(Intent.ACTION_BOOT_COMPLETED)
        val receivers = shadowOf(app).registeredReceivers.filter { it.intentFilter.matchAction(intent.action) }.map { it.broadcastReceiver }
        app.sendBroadcast(intent)
        Host.idle()
        receivers.forEach { receiver ->
            shadowOf(receiver).originalPendingResult?.let { shadowOf(it).future.get(timeoutMs, TimeUnit.MILLISECONDS) }
        }
        return receivers.map { it.javaClass.simpleName }
    }

    /** The next alarm the app has set goes off: its PendingIntent is sent. False when none is set. */
    fun alarm(): Boolean {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarms.fireAlarm(alarms.peekNextScheduledAlarm() ?: return false)
        Host.idle()
        return true
    }

    /** Draws the activity's window as the device shows it into a PNG file; returns its size. */
    fun draw(activity: Activity, file: File): String {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        var copied = -1
        PixelCopy.request(activity.window, bitmap, { copied = it }, Handler(Looper.getMainLooper()))
        check(until(10_000) { copied >= 0 } && copied == PixelCopy.SUCCESS) { "window copy failed: $copied" }
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return "${bitmap.width}x${bitmap.height}"
    }

    /** Waits (at most timeoutMs), running the main thread's work, until done; says whether it is. */
    fun until(timeoutMs: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() >= end) return false
            Host.idle()
            Thread.sleep(10)
        }
        return true
    }
}

/** The package installer's session as the system runs it: a commit goes to AndroidSystem.committed. */
@Implements(PackageInstaller.Session::class)
class InstallerSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) = AndroidSystem.committed(ReflectionHelpers.getField(this, "sessionId"), statusReceiver)
}
