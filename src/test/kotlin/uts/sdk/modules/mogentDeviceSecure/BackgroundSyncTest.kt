/*
 * The background sync end to end against the Agent Host stand-in: a pairing record and registry
 * written through id 2, then SyncBackgroundJob.runOnceResult opens a signed session, pulls the
 * attention pages into the sync store, reminds once per question item, and records a revoked
 * device as lost, skipping it until id 20 marks the pairing trusted again.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.host.AgentHost
import uts.sdk.modules.example.Host
import uts.sdk.modules.example.Recorder

@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The fixed key under which the pairing record is stored and that the registry names.
     */
    private val key = "mgt-" + "5a".repeat(28)
    private lateinit var host: AgentHost
    private lateinit var deviceId: String
    private lateinit var pem: String

    @Before fun setUp() {
        Host.boot()
        // The notification permission is granted so reminders can actually be posted and counted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // On an unmetered Wi-Fi, so a run pulls every page.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        host = AgentHost()
        val cb = Recorder("identity")
        // Id 12 with "identity" returns a PEM through the callback, awaited for up to 30 seconds.
        // The host approves that PEM and hands back the deviceId for the record.
        Host.call(Host.MODULE, 12, "identity", "{}", cb)
        val identity = JSONObject(cb.await(1, 30_000).single()[0] as String)
        pem = identity.getString("pem")
        deviceId = host.approve(pem)
        val record = JSONObject().put("version", 1).put("state", "approved").put("hostId", host.hostId)
            .put("pin", host.pin).put("deviceId", deviceId).put("endpoint", host.endpoint)
        // The record and the registry both go through id 2, and each write must return true.
        assertEquals(true, Host.call(Host.MODULE, 2, key, record.toString()))
        val registry = JSONObject().put("version", 1).put("devices", JSONArray().put(JSONObject().put("key", key).put("hostId", host.hostId)))
        assertEquals(true, Host.call(Host.MODULE, 2, "mogent-lan-trust-registry-v1", registry.toString()))
        // The sync store takes attention only for a Host that has said hello.
        SyncStore.execute(app, JSONObject().put("op", "upsertHello").put("host", host.hostId).put("now", 1L)
            .put("hello", JSONObject().put("hostId", host.hostId).put("storeId", "store-1").put("limits", JSONObject()).put("sources", JSONArray())).toString())
    }

    @After fun tearDown() = host.close()

    /**
     * The item id is n formatted as 64 hex digits, so item 1 is 63 zeros followed by "1".
     */
    private fun item(n: Int, kind: String, state: String, discoveredAt: Long) = JSONObject()
        .put("itemId", "%064x".format(n)).put("conversationId", "c".repeat(64)).put("kind", kind)
        .put("state", state).put("discoveredAt", discoveredAt).put("answerable", true)

    private fun run() = SyncBackgroundJob.runOnceResult(app, "test")

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size

    @Test fun pullsAttentionPagesAndRemindsEachQuestionOnce() {
        val now = System.currentTimeMillis()
        host.items.addAll(listOf(
            item(1, "question", "open", now),
            item(2, "run_finished", "open", now - 7_200_000),  // too old to remind
            item(3, "question", "closed", now),
        ))
        // Only item 1 is reminded: item 2 is two hours old and item 3 is closed, yet all three
        // rows reach the store.
        assertEquals(SyncBackgroundJob.Companion.RunResult(1, 1, 0, 0, true), run())
        // Three items in pages of two: both pages reached the store.
        assertEquals(2, host.paths.count { it.endsWith("/agent-sync/attention") })
        val rows = JSONObject(SyncStore.execute(app, JSONObject().put("op", "listAttention")
            .put("hostIds", JSONArray().put(host.hostId)).toString())).getJSONArray("items")
        assertEquals(3, rows.length())
        val reminded = (0 until rows.length()).map { rows.getJSONObject(it) }.single { !it.isNull("notifiedAt") }
        assertEquals("%064x".format(1), reminded.getString("itemId"))
        assertEquals(1, notifications())

        // The second run finds item 1 already has notifiedAt, so it posts nothing new and the
        // notification count stays at 1.
        assertEquals(SyncBackgroundJob.Companion.RunResult(1, 0, 0, 0, true), run())
        assertEquals(1, notifications())
    }

    @Test fun revokedDeviceIsLostAndSkippedUntilMarkedTrusted() {
        host.revoke(deviceId)
        // Once revoked, the run counts the device as lost. The second run sends no request at all,
        // since the path count does not change.
        assertEquals(SyncBackgroundJob.Companion.RunResult(1, 0, 0, 1, true), run())
        val asked = host.paths.size
        assertEquals(SyncBackgroundJob.Companion.RunResult(1, 0, 0, 1, true), run())
        assertEquals(asked, host.paths.size)

        host.approve(pem)
        // Re-approving the same PEM is not enough; id 20 must also clear the lost mark before the
        // next run contacts the host again.
        Host.call(Host.MODULE, 20, key)
        assertEquals(SyncBackgroundJob.Companion.RunResult(1, 0, 0, 0, true), run())
        assertTrue(host.paths.size > asked)
    }
}
