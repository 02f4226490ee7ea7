/*
 * Stand-in for the desktop Agent Host that a phone pairs with: a loopback HTTPS server
 * (mockwebserver, with an okhttp-tls HeldCertificate whose public key digest is the pin). It
 * answers the LAN trust routes as the phone's SyncBackgroundSession checks them:
 * /lan/v1/auth/challenge gives a signed-challenge payload for an approved device,
 * /lan/v1/auth/authenticate verifies the device's signature over it with the approved public key
 * and issues a 15-minute access token; the business routes /lan/v1/business/describe and
 * /lan/v1/business/agent-sync/attention (paged from the items it is given) take only requests
 * signed over the canonical request payload with that token. Refusals carry trust codes: a bad
 * signature, a stale timestamp, a replayed nonce, an unknown token or device, and a revoked
 * device (trust_device_revoked). Binds 127.0.0.1 only.
 */
package stubs.host

import java.io.Closeable
import java.net.InetAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class AgentHost : Closeable {
    val certificate: HeldCertificate = HeldCertificate.Builder().commonName("agent-host").build()
    /** The pin a pairing record names: hex SHA-256 of the certificate's public key encoding. */
    val pin: String = sha256(certificate.certificate.publicKey.encoded)
    val hostId: String = hex(16)
    val bootId: String = opaque()
    val epoch: Long = 1L
    /** Attention items served in pages of at most pageLimit. */
    val items = CopyOnWriteArrayList<JSONObject>()
    @Volatile var pageLimit = 2
    /** Paths of every request that reached the Host, in order. */
    val paths = CopyOnWriteArrayList<String>()

    private val approved = ConcurrentHashMap<String, PublicKey>()
    private val revoked = ConcurrentHashMap.newKeySet<String>()
    private val challenges = ConcurrentHashMap<String, Pair<String, String>>()
    private val sessions = ConcurrentHashMap<String, String>()
    private val nonces = ConcurrentHashMap.newKeySet<String>()

    private val server = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    val port: Int get() = server.port
    val endpoint: String get() = "https://127.0.0.1:$port"

    /** Approves the device whose SPKI public key is pem; returns its deviceId. */
    fun approve(pem: String): String {
        val der = Base64.getMimeDecoder().decode(pem.lines().filter { !it.startsWith("-----") }.joinToString(""))
        val deviceId = sha256(der)
        approved[deviceId] = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
        revoked.remove(deviceId)
        return deviceId
    }

    fun revoke(deviceId: String) {
        revoked.add(deviceId)
    }

    override fun close() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.path ?: ""
        paths.add(path)
        val body = request.body.readByteArray()
        val now = System.currentTimeMillis()
        return when (path) {
            "/lan/v1/auth/challenge" -> {
                val deviceId = JSONObject(String(body)).optString("deviceId")
                refusal(deviceId)?.let { return it }
                val challengeId = opaque()
                val payload = JSONArray().put("MoGent-LAN-Auth-v1").put(hostId).put(bootId).put(deviceId)
                    .put(epoch).put(challengeId).put(now).put(now + 60_000).toString()
                challenges[challengeId] = deviceId to payload
                ok(JSONObject().put("challengeId", challengeId).put("payload", payload))
            }
            "/lan/v1/auth/authenticate" -> {
                val input = JSONObject(String(body))
                val (deviceId, payload) = challenges.remove(input.optString("challengeId"))
                    ?: return refuse(401, "trust_challenge_invalid")
                refusal(deviceId)?.let { return it }
                if (!verify(approved.getValue(deviceId), payload, input.optString("signature"))) {
                    return refuse(401, "trust_signature_invalid")
                }
                val token = opaque()
                sessions[token] = deviceId
                ok(JSONObject().put("accessToken", token).put("issuedAtMs", now).put("expiresAtMs", now + 900_000)
                    .put("hostId", hostId).put("deviceId", deviceId).put("bootId", bootId).put("epoch", epoch)
                    .put("sessionId", sha256(token.toByteArray())))
            }
            else -> business(request, path, body, now)
        }
    }

    private fun business(request: RecordedRequest, path: String, body: ByteArray, now: Long): MockResponse {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ") ?: ""
        val deviceId = sessions[token] ?: return refuse(401, "trust_token_invalid")
        refusal(deviceId)?.let { return it }
        val timestamp = request.getHeader("X-Mogent-Timestamp")?.toLongOrNull() ?: 0L
        if (abs(now - timestamp) > 60_000) return refuse(401, "trust_timestamp_stale")
        val nonce = request.getHeader("X-Mogent-Nonce") ?: ""
        val payload = listOf(
            q("MoGent-LAN-Request-v1"), q(hostId), q(bootId), q(deviceId), epoch.toString(),
            q(sha256(token.toByteArray())), q("POST"), q(path), q(sha256(body)), timestamp.toString(), q(nonce)
        ).joinToString(",", "[", "]")
        if (!verify(approved.getValue(deviceId), payload, request.getHeader("X-Mogent-Signature") ?: "")) {
            return refuse(401, "trust_signature_invalid")
        }
        if (!nonces.add(nonce)) return refuse(401, "trust_nonce_replayed")
        return when (path) {
            "/lan/v1/business/describe" -> ok(JSONObject().put("agentSync", JSONObject().put("version", 1)
                .put("ready", true).put("operations", JSONArray().put("agent-sync/attention"))))
            "/lan/v1/business/agent-sync/attention" -> {
                val input = JSONObject(String(body))
                val start = if (input.isNull("cursor")) 0 else input.getString("cursor").removePrefix("c").toInt()
                val page = items.drop(start).take(minOf(input.optInt("limit", 100), pageLimit))
                val next = start + page.size
                ok(JSONObject().put("protocolVersion", 1).put("ok", true).put("data", JSONObject()
                    .put("nextCursor", "c$next").put("hasMore", next < items.size).put("items", JSONArray(page))))
            }
            else -> refuse(404, "trust_route_unknown")
        }
    }

    private fun refusal(deviceId: String): MockResponse? = when {
        deviceId in revoked -> refuse(403, "trust_device_revoked")
        !approved.containsKey(deviceId) -> refuse(403, "trust_device_unknown")
        else -> null
    }

    private fun ok(json: JSONObject) = MockResponse().setResponseCode(200)
        .setHeader("Content-Type", "application/json").setBody(json.toString())

    private fun refuse(status: Int, code: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(JSONObject().put("code", code).toString())

    private fun verify(key: PublicKey, payload: String, signature: String): Boolean = try {
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(payload.toByteArray())
            verify(Base64.getUrlDecoder().decode(signature))
        }
    } catch (_: Exception) {
        false
    }

    private companion object {
        // The quoted values are hex, URL-safe Base64 or a plain path: nothing to escape.
        fun q(value: String) = "\"$value\""
        fun hex(bytes: Int): String = ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        fun opaque(): String = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
    }
}

/** Lowercase hex of the SHA-256 of bytes, as the stand-ins name keys, tokens and files. */
internal fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
