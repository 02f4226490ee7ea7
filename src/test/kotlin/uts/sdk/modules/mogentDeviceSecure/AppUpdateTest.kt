/*
 * Drives bridge ids 29-30 through the example host (rejected URL, busy run, a cached APK through
 * the package checks to the installer session and to the content-URI installer, and their
 * results), and AppUpdateCore.download
 * against a loopback HTTP server (resume, progress, hash and size refusals).
 */
package uts.sdk.modules.mogentDeviceSecure

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import uts.sdk.modules.example.AndroidSystem
import uts.sdk.modules.example.Host
import uts.sdk.modules.example.InstallerSession
import uts.sdk.modules.example.Recorder

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    /**
     * The body is 200,000 bytes that cycle through 0 to 250. Its SHA-256 hex is both the expected
     * hash in the metadata and the name of the cached file, updates/<sha>.apk.
     */
    private val body = ByteArray(200_000) { (it % 251).toByte() }
    private val sha = sha(body)

    private fun sha(bytes: ByteArray) = AppUpdateCore.hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    /** The states (with code when failed) that cb received. */
    private fun states(cb: Recorder, count: Int) = cb.await(count).map {
        // Turns each callback JSON into "state", or "state:code" when a code is present. For
        // example, {"state":"failed","code":"update_busy"} becomes "failed:update_busy". optString
        // gives "" when there is no code.
        JSONObject(it[0] as String).let { s -> s.getString("state") + (s.optString("code").let { c -> if (c.isEmpty()) "" else ":$c" }) }
    }

    /** The activity the update's worker thread started. */
    private fun started(): Intent {
        // Polls for up to 5 seconds, because the start happens on another thread.
        // nextStartedActivity consumes the intent it returns, so each call yields the next start.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { return it }
        throw AssertionError("no activity started")
    }

    @Test
    @Config(shadows = [InstallerSession::class])
    fun runAppUpdateThroughBridge() {
        Host.boot()
        val app = RuntimeEnvironment.getApplication()
        AndroidSystem.installed(1, "c0ffee")
        AndroidSystem.grant(Manifest.permission.REQUEST_INSTALL_PACKAGES)
        val signer = sha(Signature("c0ffee").toByteArray())
        val info = JSONObject(Host.call(Host.MODULE, 29) as String)
        assertEquals(app.packageName, info.getString("applicationId"))
        assertEquals(signer, info.getString("signerSha256"))
        assertEquals(1L, info.getLong("versionCode"))

        // Builds update metadata for versionCode 2 that matches the body's size, hash and signer,
        // so only the URL differs between calls.
        fun meta(url: String) = JSONObject().put("url", url).put("size", body.size).put("sha256", sha)
            .put("versionCode", 2).put("signerSha256", signer).toString()
        val evil = Recorder("evil")
        Host.call(Host.MODULE, 30, meta("https://evil.example/downloads/app.apk"), evil)
        // A URL outside the allowed ones fails at once, with no verifying step before it.
        assertEquals(listOf("failed:update_url_rejected"), states(evil, 1))

        // The cached APK is used as is: the release URL is never fetched.
        val apk = File(app.cacheDir, "updates/$sha.apk")
        val release = meta("https://www.vendor-one.example/downloads/app.apk")
        // Writes the full body to the cached path, so the update uses it instead of downloading.
        // It also registers the archive's versionCode with the same signer as the installed app.
        fun cached(versionCode: Long) {
            apk.parentFile!!.mkdirs()
            apk.writeBytes(body)
            AndroidSystem.archive(apk.path, versionCode, "c0ffee")
        }
        cached(1)
        val same = Recorder("same")
        Host.call(Host.MODULE, 30, release, same)
        // A cached versionCode of 1 is not newer than the installed 1, so the run stops after
        // verifying and deletes the cached APK, as 403 checks.
        assertEquals(listOf("verifying", "failed:update_version_not_newer"), states(same, 2))
        assertFalse(apk.exists())

        // This build commits a PackageInstaller session: the installer asks the user, whose answer it reports.
        for (ok in listOf(true, false)) {
            cached(2)
            val cb = Recorder("session$ok")
            Host.call(Host.MODULE, 30, release, cb)
            assertEquals(listOf("verifying", "installing", "confirm"), states(cb, 3))
            assertEquals("android.content.pm.action.CONFIRM_INSTALL", started().action)
            AndroidSystem.install(ok)
            assertEquals(if (ok) "done" else "failed:update_install_aborted", states(cb, 4)[3])
        }

        // Build 30 takes the content-URI route to AppUpdateInstallActivity.
        val sdk = Build.VERSION.SDK_INT
        // Forcing SDK_INT to 30 sends the run down the content-URI path. The finally block
        // restores the real value so that later tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            for (result in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
                cached(2)
                val cb = Recorder("run$result")
                Host.call(Host.MODULE, 30, release, cb)
                assertEquals(listOf("verifying", "installing"), states(cb, 2))
                val busy = Recorder("busy")
                Host.call(Host.MODULE, 30, release, busy)
                // A second update started while the first is waiting in installing is refused with
                // update_busy.
                assertEquals(listOf("failed:update_busy"), states(busy, 1))

                val started = started()
                assertEquals(AppUpdateInstallActivity::class.java.name, started!!.component!!.className)
                // The APK is handed over as a content URI under the <packageName>.updates
                // authority, pointing at the same updates/<sha>.apk file.
                assertEquals("content://${app.packageName}.updates/updates/$sha.apk", started.data.toString())
                val activity = Robolectric.buildActivity(AppUpdateInstallActivity::class.java, started).setup().get()
                // The install activity must have started ACTION_INSTALL_PACKAGE for a result, on
                // the same URI with a read grant.
                val install = shadowOf(activity).peekNextStartedActivityForResult().intent
                @Suppress("DEPRECATION")
                assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
                assertEquals(started.data, install.data)
                assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
                // Feeding the result back finishes the activity. RESULT_OK becomes done and
                // RESULT_CANCELED becomes update_install_aborted.
                shadowOf(activity).receiveResult(install, result, null)
                assertTrue(activity.isFinishing)
                val last = if (result == Activity.RESULT_OK) "done" else "failed:update_install_aborted"
                assertEquals(listOf("verifying", "installing", "confirm", last), states(cb, 4))
            }
            // Nothing can install: the activity reports aborted at once.
            cached(2)
            val none = Recorder("none")
            Host.call(Host.MODULE, 30, release, none)
            states(none, 2)
            // With checkActivities on, Robolectric refuses intents that no activity resolves. The
            // installer intent therefore cannot start, and the activity finishes with aborted as
            // the third state.
            shadowOf(app).checkActivities(true)
            val activity = Robolectric.buildActivity(AppUpdateInstallActivity::class.java, started()).setup().get()
            assertTrue(activity.isFinishing)
            assertEquals("failed:update_install_aborted", states(none, 3)[2])
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun downloadResumesChecksAndRefuses() {
        val server = MockWebServer()
        // The server binds to loopback, and port 0 lets the system choose a free port.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        try {
            // Only URLs under /app/ are allowed, which the download URL below satisfies.
            val prefixes = listOf(server.url("/app/").toString())
            val url = server.url("/app/v2.apk").toString()
            val dest = File(RuntimeEnvironment.getApplication().cacheDir, "updates/$sha.apk")
            val part = File("${dest.path}.part")
            // Sleeps are skipped. The clock advances 1,000 ms on each read, so the rate and ETA
            // come from a known time base.
            val noSleep: (Long) -> Unit = {}
            var clock = 0L
            val now = { clock += 1000; clock }

            // Resume: the part's 50,000 bytes are kept, the rest comes as 206 in 1 KiB chunks.
            dest.parentFile!!.mkdirs()
            part.writeBytes(body.copyOf(50_000))
            server.enqueue(MockResponse().setResponseCode(206)
                .setHeader("Content-Range", "bytes 50000-199999/200000")
                .setBody(Buffer().write(body, 50_000, 150_000)).throttleBody(1024, 0, java.util.concurrent.TimeUnit.MILLISECONDS))
            val seen = ArrayList<DownloadProgress>()
            // An empty string means success. The Range header asks for bytes from 50,000 onward,
            // and the part file is gone once dest holds the full body.
            assertEquals("", AppUpdateCore.download(url, body.size.toLong(), sha, dest, prefixes, noSleep, now) { seen.add(it) })
            assertEquals("bytes=50000-", server.takeRequest().getHeader("Range"))
            assertTrue(dest.readBytes().contentEquals(body))
            assertFalse(part.exists())
            // The first report is the resumed offset, 50,000 of 200,000, with -1 for rate and ETA
            // because none can be measured yet.
            assertEquals(DownloadProgress(50_000, 200_000, -1, -1, true), seen.first())
            assertEquals(200_000L, seen.last().received)
            assertTrue(seen.toString(), seen.any { it.resumed && it.bytesPerSec > 0 && it.etaSec > 0 })

            // A wrong hash and an oversize body are final: one request each, nothing left behind.
            server.enqueue(MockResponse().setBody(Buffer().write(body)))
            // The expected hash belongs to other bytes, so the whole body downloads and is then
            // refused.
            assertEquals("update_hash_mismatch", AppUpdateCore.download(url, body.size.toLong(), sha("x".toByteArray()), dest, prefixes, noSleep, now) {})
            // Five extra bytes push the body past the stated size. Three requests in total confirm
            // that neither refusal retried.
            server.enqueue(MockResponse().setBody(Buffer().write(body).writeUtf8("extra")))
            assertEquals("update_size_mismatch", AppUpdateCore.download(url, body.size.toLong(), sha, dest, prefixes, noSleep, now) {})
            assertEquals(3, server.requestCount)
            assertFalse(dest.exists() || part.exists())
        } finally {
            server.shutdown()
        }
    }
}
