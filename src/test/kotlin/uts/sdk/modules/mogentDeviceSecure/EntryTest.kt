/*
 * Drives the entry functions of index.kt through the example host, one job group a test: links and
 * settings screens, notification permission and posting, the background job's state, keep-alive,
 * crash log and share, window, network, local settings and cue, store size, and the native views.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Vibrator
import android.provider.Settings
import android.widget.ProgressBar
import android.widget.TextView
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.UTSAndroid
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import uts.sdk.modules.example.AndroidSystem
import uts.sdk.modules.example.Host
import uts.sdk.modules.example.Recorder

@RunWith(RobolectricTestRunner::class)
class EntryTest {
    /**
     * The activity that Host.boot returns; started intents are read from its shadow, and the
     * native-view test finds its content view.
     */
    private lateinit var activity: Activity
    /**
     * A getter rather than a stored field, so every read returns the application Robolectric set
     * up for the running test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Booting before each test gives a fresh host and activity; some tests later install a
        // null activity with UTSAndroid.install, and this restores one for the next test.
        activity = Host.boot()
    }

    /**
     * The id picks the entry function on Host.MODULE, and the args are spread so each reaches that
     * function as its own argument.
     */
    private fun call(id: Int, vararg args: Any?): Any? = Host.call(Host.MODULE, id, *args)

    /**
     * Only for entries that answer with a JSON string; the cast throws if the entry returned
     * anything other than a String.
     */
    private fun json(id: Int, vararg args: Any?) = JSONObject(call(id, *args) as String)

    @Test
    fun opensWebLinksAndSettingsScreens() {
        // The scheme is upper case yet the link opens; the started intent carries it with the
        // scheme lower-cased and the rest of the link unchanged.
        assertEquals(true, call(0, "HTTPS://example.com/a?b=1"))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/a?b=1", view.dataString)
        // javascript and file links are refused with false.
        assertEquals(false, call(0, "javascript:alert(1)"))
        assertEquals(false, call(0, "file:///sdcard/x.html"))
        // "app" opens the app's details screen, addressed by a package: URI of this package.
        assertEquals(true, call(25, "app"))
        assertEquals("package:" + app.packageName, shadowOf(activity).nextStartedActivity.dataString)
        // "notifications" names the package in EXTRA_APP_PACKAGE rather than in the data URI.
        assertEquals(true, call(25, "notifications"))
        assertEquals(app.packageName, shadowOf(activity).nextStartedActivity.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // An unknown screen name returns false and starts nothing, so the shadow's queue of
        // started activities stays empty.
        assertEquals(false, call(25, "wifi"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Without an activity the app context starts it as a new task.
        UTSAndroid.install(app, null)
        // The battery settings screen is started from the application here; Android needs
        // FLAG_ACTIVITY_NEW_TASK for that, which the next check confirms.
        assertEquals(true, call(25, "battery"))
        val battery = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, battery.action)
        assertTrue(battery.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Nothing can open it: false, not a throw.
        shadowOf(app).checkActivities(true)
        assertEquals(false, call(0, "https://example.com/"))
    }

    @Test
    fun asksForAndPostsNotifications() {
        // Before anything has been asked or granted, the permission state reads "unknown".
        assertEquals("unknown", call(13))
        val asked = Recorder("asked")
        // The request reports to the recorder once per call: false before the grant, true after
        // it, so calls holds two one-argument lists.
        call(14, asked)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        call(14, asked)
        assertEquals(listOf(listOf<Any?>(false), listOf<Any?>(true)), asked.calls)
        assertEquals("granted", call(13))
        // 64 hex characters, passed as both the second and third arguments; a non-hex second
        // argument makes the post return false, so only one notification is posted.
        val hex = "ab".repeat(32)
        assertEquals(true, call(15, "host-1", hex, hex, "question", "m1"))
        assertEquals(false, call(15, "host-1", "not-hex", hex, "question", "m1"))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
    }

    @Test
    fun schedulesAndReportsTheBackgroundJob() {
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        // Scheduling with true leaves exactly one pending job and false cancels it; the report
        // from id 23 follows both.
        assertEquals(true, call(18, true))
        assertEquals(1, scheduler.allPendingJobs.size)
        assertTrue(json(23).getBoolean("scheduled"))
        assertEquals(true, call(18, false))
        assertEquals(0, scheduler.allPendingJobs.size)
        assertFalse(json(23).getBoolean("scheduled"))
        // Id 19 stores the script's foreground flag, which the status from id 22 reports as
        // appForeground.
        call(19, true)
        assertTrue(json(22).getBoolean("appForeground"))
        // The system check ignores the script's flag: a screen that is off is never foreground.
        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIsInteractive(false)
        // Even with the script's flag still true, id 21 answers false once the power manager
        // reports the screen as not interactive.
        assertEquals(false, call(21))
        call(19, false)
        val status = json(22)
        assertFalse(status.getBoolean("appForeground"))
        // lastResult in the status is SyncBackgroundJob.lastResult as it stands.
        assertEquals(SyncBackgroundJob.lastResult, status.getString("lastResult"))
        // A trusted pairing drops only its own lost mark.
        val prefs = app.getSharedPreferences("mogent_sync_background", Context.MODE_PRIVATE)
        prefs.edit().putString("lostPairings", """{"k1":"h1","k2":"h2"}""").commit()
        call(20, "k1")
        // Both sides are re-serialized through JSONObject, so only keys and values are compared,
        // not the spacing of the stored text.
        assertEquals(JSONObject("""{"k2":"h2"}""").toString(), JSONObject(prefs.getString("lostPairings", "")!!).toString())
    }

    @Test
    fun switchesTheKeepAlive() {
        // running is a static flag that the keep-alive entries read; resetting it keeps an earlier
        // test's state out of this one.
        SyncKeepAliveService.running = false
        val power = shadowOf(app.getSystemService(android.os.PowerManager::class.java))
        // Turned on with hosts while the screen is off: it waits, which is not a success.
        power.setIsInteractive(false)
        assertEquals(false, call(26, true, 2))
        assertNull(shadowOf(app).nextStartedService)
        // With the app in front the service is started.
        power.setIsInteractive(true)
        assertEquals(true, call(26, true, 2))
        assertTrue(json(28).getBoolean("enabled"))
        // The start request names SyncKeepAliveService by class name.
        assertEquals(SyncKeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Without hosts it idles; once running, no hosts means stop.
        assertEquals("idle", call(27, 0))
        SyncKeepAliveService.running = true
        // The host count is also accepted as a Double; running with zero hosts answers "stop" and
        // sends a stop request to the service.
        assertEquals("stop", call(27, 0.0))
        assertEquals(SyncKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        SyncKeepAliveService.running = false
        // Switching off answers true, and the state from id 28 then reads enabled false.
        assertEquals(true, call(26, false, 2))
        assertFalse(json(28).getBoolean("enabled"))
    }

    @Test
    fun keepsTheCrashLogAndShares() {
        // Robolectric keeps the module's statics from earlier tests; as in a new process, no crash log is installed yet.
        ReflectionHelpers.setStaticField(CrashLog::class.java, "installed", false)
        // Id 37 empties the crash log, so anything kept by an earlier test is gone before this one
        // records.
        call(37)
        call(33)
        // Id 34 records the current page, kept in CrashLog.page.
        call(34, "pages/chat?id=7")
        assertEquals("pages/chat?id=7", CrashLog.page)
        // A script error with its stack and page; the stored entry must not keep the user name
        // found in the stack path.
        call(35, "TypeError", "at f (/home/alice/app.js:1)", "pages/home")
        // Id 36 takes a count, given as 5 here and as 5.0 below, so a Double is accepted too.
        val crashes = json(36, 5).getJSONArray("crashes")
        assertEquals(1, crashes.length())
        assertFalse(crashes.getString(0), crashes.getString(0).contains("alice"))
        call(37)
        assertEquals(0, json(36, 5.0).getJSONArray("crashes").length())
        // Sharing opens a chooser whose wrapped intent carries the text as EXTRA_TEXT.
        assertEquals(true, call(39, "report text", "subject"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("report text", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        // The test crash is thrown on the main thread: the crash log keeps it, the system ends the process.
        call(38)
        // Host.idle runs the posted main-thread work, where the test crash ends the process as
        // AndroidSystem.ProcessEnded with the crash as its cause.
        val ended = runCatching { Host.idle() }.exceptionOrNull()
        assertEquals("mogent_test_crash", (ended as AndroidSystem.ProcessEnded).cause?.message)
        val crash = json(36, 5).getJSONArray("crashes").getString(0)
        // The entry ends with the page recorded earlier, minus its query part: "pages/chat?id=7"
        // becomes "· pages/chat".
        assertTrue(crash, crash.contains("java") && crash.contains("mogent_test_crash") && crash.endsWith("· pages/chat"))
    }

    @Test
    fun reportsDeviceWindowAndNetwork() {
        assertEquals(Build.MANUFACTURER, call(24))
        val window = json(46)
        assertTrue(window.getInt("widthPx") > 0)
        assertEquals(Build.VERSION.SDK_INT, window.getInt("sdkInt"))
        // Id 47 answers true and sets the activity's requested orientation to
        // SCREEN_ORIENTATION_USER.
        assertEquals(true, call(47))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.requestedOrientation)
        call(32)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Capabilities with only a cellular transport are attached to the active network, and id
        // 49 reports that network as "cellular".
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertEquals("cellular", call(49))
        // With no activity installed, id 46 throws with the message MOGENT_WINDOW_UNAVAILABLE and
        // id 47 answers false.
        UTSAndroid.install(app, null)
        assertEquals("MOGENT_WINDOW_UNAVAILABLE", runCatching { call(46) }.exceptionOrNull()?.message)
        assertEquals(false, call(47))
    }

    @Test
    fun keepsLocalSettingsAndPlaysTheCue() {
        assertEquals(false, call(50))
        // Setting the pause through id 51 is what ApprovalSettings.paused reads back directly.
        assertEquals(true, call(51, true))
        assertEquals(true, call(50))
        assertEquals(true, ApprovalSettings.paused(app))
        assertEquals(true, call(53, "inAppSound", false))
        // An unknown key such as "loud" is refused with false and not kept: the stored JSON holds
        // only the three known keys.
        assertEquals(false, call(53, "loud", true))
        // The match is on the exact string, so the key order and spacing of id 52's output matter
        // here.
        assertEquals("""{"inAppSound":false,"finished":true,"vibrate":true}""", call(52))
        call(54, "finished")
        // The "finished" cue vibrates for 30 ms, as the shadow vibrator records.
        assertEquals(30L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun reportsTheStoreFileSize() {
        // Zero while the store file does not exist yet.
        assertEquals(0L, call(10))
        // The size is read from mogent-sync-v1.db in the app's database directory; writing 1234
        // bytes there makes id 10 report 1234.
        val file = app.getDatabasePath("mogent-sync-v1.db")
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(1234))
        assertEquals(1234L, call(10))
    }

    @Test
    fun showsTheNativeViews() {
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!
        // The page's newest element place, and the view bound into it.
        fun shown() = ((content.getChildAt(0) as android.view.ViewGroup).let { it.getChildAt(it.childCount - 1) } as android.view.ViewGroup).getChildAt(0)
        // Id 40 binds a spinner into a fresh element and returns a handle, which is passed back to
        // id 41.
        val spinner = call(40, UniNativeViewElement(activity))
        assertTrue(shown() is ProgressBar)
        call(41, spinner)
        val block = call(42, UniNativeViewElement(activity))
        // The code block's TextView sits as the first child of the view's first child group.
        val text = ((shown() as CodeBlockView).getChildAt(0) as android.view.ViewGroup).getChildAt(0) as TextView
        call(43, block, "k", "val x = 1", "0,3,1")
        assertEquals("val x = 1", text.text.toString())
        // After id 45, a further id 43 call leaves the text as it was, so updates no longer reach
        // the view.
        call(45, block)
        call(43, block, "k", "changed", "")
        assertEquals("val x = 1", text.text.toString())
    }
}
