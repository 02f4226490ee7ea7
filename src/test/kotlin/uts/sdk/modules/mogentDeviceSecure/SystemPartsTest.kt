/*
 * Runs the parts that Android starts by itself, each through its own code under Robolectric: the
 * notification tap activity, the boot receiver (as the manifest delivers the broadcast), the
 * keep-alive foreground service and the background job. The system's acts (the tap, the boot
 * broadcast, services, alarms, job parameters) are the example's AndroidSystem.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import io.dcloud.uts.UTSCallback
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.example.AndroidSystem
import uts.sdk.modules.example.Host

@RunWith(RobolectricTestRunner::class)
class SystemPartsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Host.boot()
        SyncKeepAliveService.running = false
        SyncBackgroundJob.appForeground = false
    }

    private fun call(id: Int, vararg args: Any?): Any? = Host.call(Host.MODULE, id, *args)

    /** Waits for work on other threads, running what they post to the main thread. */
    private fun until(what: String, done: () -> Boolean) = assertTrue("timed out: $what", AndroidSystem.until(20_000, done))

    /** One saved Host in the pairing registry, as the script stores it. */
    private fun saveHost() {
        val registry = JSONObject().put("version", 1).put("devices", JSONArray().put(
            JSONObject().put("key", "mgt-" + "a".repeat(56)).put("hostId", "b".repeat(32))))
        assertEquals(true, call(2, "mogent-lan-trust-registry-v1", registry.toString()))
    }

    @Test
    fun notificationTapStoresTargetLaunchesAppAndWakesListener() {
        val launcher = ComponentName(app.packageName, "app.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        var seen: Any? = null
        call(16, object : UTSCallback() {
            override fun invoke(vararg args: Any?) {
                seen = call(17)
            }
        })
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val conversation = "cd".repeat(32)
        assertEquals(true, call(15, "host-1", "ef".repeat(32), conversation, "question", "msg-9"))
        val tapped = AndroidSystem.tap() as SyncNotificationActivity
        assertTrue(tapped.isFinishing)
        assertEquals(launcher, shadowOf(tapped).nextStartedActivity.component)
        // The listener already finds the target, and it is given only once.
        assertEquals(JSONObject().put("host", "host-1").put("conversation", conversation).put("item", "msg-9").toString(), seen)
        assertEquals("", call(17))
        // Recreated from saved state: nothing stored, launched or woken.
        seen = null
        val again = Robolectric.buildActivity(SyncNotificationActivity::class.java, tapped.intent).create(Bundle()).get()
        assertTrue(again.isFinishing)
        assertNull(shadowOf(again).nextStartedActivity)
        assertNull(seen)
        assertEquals("", call(17))
    }

    @Test
    fun bootReschedulesAndStartsTheKeepAlive() {
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        // Another action is ignored.
        SyncBootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        saveHost()
        assertEquals(true, call(26, true, 1))
        shadowOf(app).clearStartedServices()
        assertEquals(listOf("SyncBootReceiver"), AndroidSystem.bootCompleted())
        assertEquals(SyncKeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(1, scheduler.allPendingJobs.size)
    }

    @Test
    fun keepAliveRunsRoundsOnTicksAndStops() {
        saveHost()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        fun state() = JSONObject(call(28) as String)
        // Started while the app is in front: in the foreground with its notification, and the
        // first tick skips its round but sets the next alarm.
        assertEquals(true, call(26, true, 1))
        val started = AndroidSystem.settle()
        assertEquals("service SyncKeepAliveService created", started.first())
        assertTrue(started.toString(), started.any { it.startsWith("notification posted") })
        assertTrue(SyncKeepAliveService.running)
        until("next alarm") { alarms.peekNextScheduledAlarm() != null }
        val tick = shadowOf(alarms.peekNextScheduledAlarm()!!.operation).savedIntent
        assertEquals("com.example.duogent.KEEP_ALIVE_TICK", tick.action)
        assertEquals("", state().getString("lastResult"))
        // Screen off: the app is not in front, so the tick runs a round.
        AndroidSystem.screen(false)
        assertTrue(AndroidSystem.alarm())
        AndroidSystem.settle()
        until("round recorded") { state().getString("lastResult").startsWith("hosts=1 ") }
        assertTrue(state().getLong("nextAt") > 0)
        // Switched off: the service stops and no alarm follows; a tick already under way starts
        // it only to stop itself.
        assertEquals(true, call(26, false, 1))
        assertNull(alarms.peekNextScheduledAlarm())
        assertEquals(listOf("service SyncKeepAliveService stopped, destroyed"), AndroidSystem.settle())
        assertFalse(SyncKeepAliveService.running)
        app.startService(tick)
        until("stopped itself") { "service SyncKeepAliveService stopped itself, destroyed" in AndroidSystem.settle() }
        assertNull(alarms.peekNextScheduledAlarm())
        assertFalse(SyncKeepAliveService.running)
    }

    @Test
    fun backgroundJobRunsARoundOffTheMainThreadAndFinishes() {
        val job = Robolectric.buildService(SyncBackgroundJob::class.java).create().get()
        // While the script says it is in front (and the screen is on) the period is skipped.
        call(19, true)
        assertFalse(job.onStartJob(AndroidSystem.jobParameters(1)))
        call(19, false)
        assertTrue(job.onStartJob(AndroidSystem.jobParameters(1)))
        until("job finished") { shadowOf(job).isJobFinished }
        assertFalse(shadowOf(job).isRescheduleNeeded)
        val health = JSONObject(call(23) as String)
        assertTrue(health.getLong("lastStartAt") > 0)
        assertTrue(health.getString("lastResult"), health.getString("lastResult").contains("source=job"))
    }
}
