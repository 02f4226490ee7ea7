/*
 * The module's LAN-trust entry functions that UniUTSMethodRegister calls: the pairing credential
 * store (ids 1-3, through DeviceSecure), the monotonic clock of the sessions (11), the script's
 * way to the identity, signing and transport (12, run on a worker thread, answering through the
 * callback), and the routers' invalidation and read-only state (31, 48). The app context comes
 * from UTSAndroid.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.content.Context
import android.os.SystemClock
import io.dcloud.uts.UTSAndroid
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

private fun trustContext(): Context = UTSAndroid.getAppContext()!!

/** Daemon workers for lanTrustNative, so no op runs on the calling thread. */
private val LAN_TRUST_WORKERS: ExecutorService = Executors.newCachedThreadPool { r ->
    Thread(r, "mogent-lan-trust").apply { isDaemon = true }
}

private val LAN_TRUST_OPS = setOf("identity", "sign", "post", "signedPost")

/** The stored value, or null when absent or unreadable; cb, when given, gets the failure's code. */
fun readPairingCredential(key: String, cb: ((String) -> Unit)?): String? = try {
    DeviceSecure.read(trustContext(), key)
} catch (e: Exception) {
    cb?.invoke(LanTrustTransport.safeError(e))
    null
}

fun writePairingCredential(key: String, value: String): Boolean = DeviceSecure.write(trustContext(), key, value)

fun removePairingCredential(key: String): Boolean = DeviceSecure.remove(trustContext(), key)

/** The clock of a session's receivedMonoMs and deadlineMono. */
fun lanTrustMonotonic(): Number = SystemClock.elapsedRealtime()

/**
 * Runs op with its JSON payload on a worker and answers cb(resultJson, "") or cb("", code).
 * "identity" gives deviceId and pem; "sign" takes payload and gives signature; "post" takes
 * endpoint, pin, route, body and remote; "signedPost" also takes session; both give status and
 * body. Returns false, without calling cb, for an unknown op.
 */
fun lanTrustNative(op: String, payload: String, cb: (String, String) -> Unit): Boolean {
    if (op !in LAN_TRUST_OPS) return false
    val context = trustContext()
    LAN_TRUST_WORKERS.execute {
        val result = try {
            val input = JSONObject(payload)
            val remote = if (input.isNull("remote")) null else input.optString("remote")
            when (op) {
                "identity" -> LanTrustIdentity.ensure(context).let { JSONObject().put("deviceId", it.deviceId).put("pem", it.pem) }
                "sign" -> JSONObject().put("signature", LanTrustIdentity.sign(context, input.getString("payload")))
                "post" -> LanTrustTransport.post(
                    input.getString("endpoint"), input.getString("pin"), input.getString("route"),
                    input.getString("body").toByteArray(Charsets.UTF_8), remote
                ).let { JSONObject().put("status", it.status).put("body", it.body) }
                else -> LanTrustTransport.signedPost(
                    context, input.getString("endpoint"), input.getString("pin"), input.getString("route"),
                    input.getString("body"), input.getJSONObject("session"), remote
                ).let { JSONObject().put("status", it.status).put("body", it.body) }
            }.toString() to ""
        } catch (e: Exception) {
            "" to LanTrustTransport.safeError(e)
        }
        cb(result.first, result.second)
    }
    return true
}

fun tunnelInvalidate() {
    LanTrustTransport.invalidate()
}

/** The network type and each router's read-only state. */
fun networkDiagnostics(): String = JSONObject()
    .put("network", TunnelNetwork.networkType())
    .put("routers", JSONArray(LanTrustTransport.routers()))
    .toString()
