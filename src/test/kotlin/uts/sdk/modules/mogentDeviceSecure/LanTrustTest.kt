/*
 * The LAN-trust entry functions through the bridge, as the script calls them: the sealed pairing
 * credential store (ids 1-3), the script's own pairing and signed requests against the Agent Host
 * stand-in (ids 11, 12), the pin that refuses any other certificate, and the tunnel that carries a
 * request when the LAN endpoint is unreachable, with the routers' state and invalidation (31, 48).
 */
package uts.sdk.modules.mogentDeviceSecure

import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.host.AgentHost
import stubs.host.TunnelEdge
import uts.sdk.modules.example.Host
import uts.sdk.modules.example.Recorder

/**
 * Each test boots the host and starts its own AgentHost, closed after the test, so the recorded
 * paths start empty.
 */
@RunWith(RobolectricTestRunner::class)
class LanTrustTest {
    private lateinit var host: AgentHost

    @Before fun setUp() {
        Host.boot()
        host = AgentHost()
    }

    @After fun tearDown() = host.close()

    /** Runs one lanTrustNative op and returns (result, code) from its callback. */
    private fun native(op: String, payload: JSONObject): Pair<String, String> {
        val cb = Recorder(op)
        assertEquals(true, Host.call(Host.MODULE, 12, op, payload.toString(), cb))
        // single() fails unless the callback was called exactly once; its first two arguments are
        // the result text and the error code.
        val call = cb.await(1, 30_000).single()
        return call[0] as String to call[1] as String
    }

    private fun ok(op: String, payload: JSONObject): JSONObject {
        val (result, code) = native(op, payload)
        // An empty code means the op succeeded; anything else fails the test before the result is
        // parsed.
        assertEquals("", code)
        return JSONObject(result)
    }

    /**
     * remote goes into the payload only when it is not null, since putOpt skips null values.
     */
    private fun post(route: String, body: JSONObject, endpoint: String = host.endpoint, pin: String = host.pin, remote: String? = null) =
        native("post", JSONObject().put("endpoint", endpoint).put("pin", pin).put("route", route)
            .put("body", body.toString()).putOpt("remote", remote))

    /** Identity from the device key store, approved by the Host. */
    private fun approvedIdentity(): JSONObject = ok("identity", JSONObject()).also {
        // The Host's approve returns the device id it derives from the PEM, so a match ties the
        // stored key to that id.
        assertEquals(it.getString("deviceId"), host.approve(it.getString("pem")))
    }

    @Test fun credentialsAreSealedAndReadFailuresGiveACode() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(true, Host.call(Host.MODULE, 2, "pair-key", "{\"secret\":\"s3cr3t\"}"))
        assertEquals("{\"secret\":\"s3cr3t\"}", Host.call(Host.MODULE, 1, "pair-key"))
        // Joining every stored value and finding no plain secret shows that id 2 seals what it
        // stores.
        val stored = app.getSharedPreferences("mogent_device_secure", 0).all.values.joinToString()
        assertFalse(stored.contains("s3cr3t"))
        // Id 3 deletes the entry, so a later read gives null.
        assertEquals(true, Host.call(Host.MODULE, 3, "pair-key"))
        assertNull(Host.call(Host.MODULE, 1, "pair-key"))

        // This value is written straight into the preferences, not through id 2, and cannot be
        // opened: id 1 returns null and gives the callback a code starting with "trust_".
        app.getSharedPreferences("mogent_device_secure", 0).edit().putString("bad", "AAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit()
        val cb = Recorder("read")
        assertNull(Host.call(Host.MODULE, 1, "bad", cb))
        assertTrue(cb.calls.single().single().toString().startsWith("trust_"))
    }

    @Test fun scriptPairsSignsAndPostsSignedRequests() {
        // An unknown op is refused with false at the call itself, before any callback.
        assertEquals(false, Host.call(Host.MODULE, 12, "unknown", "{}", Recorder("x")))
        val identity = approvedIdentity()
        // The identity is kept: a second ensure gives the same device.
        assertEquals(identity.getString("deviceId"), ok("identity", JSONObject()).getString("deviceId"))
        val (challengeText, _) = post("/lan/v1/auth/challenge", JSONObject().put("deviceId", identity.getString("deviceId")))
        // The post result is JSON with status and body, and the body is itself JSON text that has
        // to be parsed again.
        val challenge = JSONObject(JSONObject(challengeText).getString("body"))
        // The challenge payload is signed with the device key; the challenge id and signature are
        // then exchanged for the access token.
        val signature = ok("sign", JSONObject().put("payload", challenge.getString("payload"))).getString("signature")
        val (tokenText, _) = post("/lan/v1/auth/authenticate", JSONObject().put("challengeId", challenge.getString("challengeId")).put("signature", signature))
        val reply = JSONObject(tokenText)
        assertEquals(200, reply.getInt("status"))
        val token = JSONObject(reply.getString("body"))
        // Id 11 gives a monotonic clock reading, used as receivedMonoMs and, plus 60000, as
        // deadlineMono.
        val mono = (Host.call(Host.MODULE, 11) as Number).toLong()
        val session = JSONObject().put("token", token.getString("accessToken")).put("hostId", host.hostId)
            .put("deviceId", identity.getString("deviceId")).put("bootId", token.getString("bootId"))
            .put("epoch", token.getLong("epoch")).put("serverTimeMs", token.getLong("issuedAtMs"))
            .put("receivedMonoMs", mono).put("deadlineMono", mono + 60_000)
        fun signed(session: JSONObject) = native("signedPost", JSONObject().put("endpoint", host.endpoint).put("pin", host.pin)
            .put("route", "/lan/v1/business/describe").put("body", "{}").put("session", session))

        // Two signed requests in a row: each carries a fresh nonce the Host has not seen.
        repeat(2) {
            val described = JSONObject(signed(session).first)
            assertEquals(200, described.getInt("status"))
            assertTrue(JSONObject(described.getString("body")).getJSONObject("agentSync").getBoolean("ready"))
        }
        // A session past its deadline is refused before anything is sent.
        val seen = host.paths.size
        // A copy of the session whose deadline is the reading already taken counts as expired: an
        // empty result with code trust_expired.
        assertEquals("" to "trust_expired", signed(JSONObject(session.toString()).put("deadlineMono", mono)))
        // The Host's path count is unchanged, so nothing was sent.
        assertEquals(seen, host.paths.size)
    }

    @Test fun aHostCertificateOtherThanThePinnedOneIsRefused() {
        // A 64-hex pin that is not the Host's certificate pin.
        val (_, code) = post("/lan/v1/auth/challenge", JSONObject().put("deviceId", "0".repeat(64)), pin = "ab".repeat(32))
        assertEquals("trust_pin_mismatch", code)
        // The Host saw no request, so the pin is checked before any route is sent.
        assertTrue(host.paths.isEmpty())
    }

    @Test fun unreachableLanGoesThroughTheTunnel() {
        System.setProperty("mogent.tunnel.loopbackTest", "1")
        TunnelNetwork.onWifi = { true }
        // Binding to port 0 and closing at once leaves a local port that nothing listens on, so
        // the LAN endpoint cannot be reached.
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        // The edge relays to the Host's port; use closes it at the end of the block.
        TunnelEdge(host.port).use { edge ->
            val identity = approvedIdentity()
            val (result, code) = post("/lan/v1/auth/challenge", JSONObject().put("deviceId", identity.getString("deviceId")),
                endpoint = "https://127.0.0.1:$closed", remote = edge.url)
            assertEquals("", code)
            assertEquals(200, JSONObject(result).getInt("status"))
            // The Host saw the challenge exactly once, carried through the edge, whose relay count
            // is at least one.
            assertEquals(listOf("/lan/v1/auth/challenge"), host.paths)
            assertTrue(edge.relayed.get() >= 1)

            // Id 48 lists the routers, and exactly one exists at this point.
            fun router(): JSONObject = JSONObject(Host.call(Host.MODULE, 48) as String).getJSONArray("routers")
                .also { assertEquals(1, it.length()) }.getJSONObject(0)
            assertEquals("remote", router().getString("mode"))
            // mode "remote" with lanCode "trust_unreachable" keeps the LAN failure that sent the
            // request through the tunnel.
            assertEquals("trust_unreachable", router().getString("lanCode"))
            // Id 31 clears the router's state, so its mode reads empty afterwards.
            Host.call(Host.MODULE, 31)
            assertEquals("", router().getString("mode"))
        }
        // With the tunnel down too, the failure is the tunnel's code.
        val (_, code) = post("/lan/v1/auth/challenge", JSONObject(), endpoint = "https://127.0.0.1:$closed",
            remote = "ws://127.0.0.1:$closed/mogent/tunnel/v1")
        // Both the LAN endpoint and the tunnel URL use the closed port, so the code reported is
        // the tunnel's, not trust_unreachable.
        assertEquals("tunnel_connect_failed", code)
    }

    @Test fun remoteForAcceptsTheHostnamesATunnelOpensTo() {
        // A pairing key of "mgt-" plus 56 characters, a 32-character host id and a 64-character
        // pin.
        val key = "mgt-" + "1".repeat(56)
        val hostId = "2".repeat(32)
        val pin = "3".repeat(64)
        fun entry(hostname: String) = JSONObject().put(key, JSONObject().put("hostname", hostname)
            .put("hostId", hostId).put("pin", pin).put("ready", true)).toString()
        val hostname = "h-abcdefghijklmnop.tunnel-edge.example"
        assertEquals(hostname, SyncBackgroundCore.remoteFor(entry(hostname), key, hostId, pin))
        assertEquals("wss://$hostname/mogent/tunnel/v1", TunnelEndpoint.of(hostname).url)
        // A hostname under a different domain gives null.
        assertNull(SyncBackgroundCore.remoteFor(entry("h-abcdefghijklmnop.mogent.net"), key, hostId, pin))
    }
}
