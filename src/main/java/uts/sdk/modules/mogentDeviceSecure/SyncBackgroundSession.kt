/*
 * Opens an authenticated session to one saved Host and sends signed requests over it for
 * background sync. The companion validates the stored pairing record, runs a
 * challenge-then-authenticate exchange through LanTrustTransport and checks every returned field
 * before building an instance. The instance keeps the session JSON, endpoint, pin and optional
 * remote and passes them to every signed post, so open must succeed before agentSyncReady or call
 * is used.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.content.Context
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.min

/**
 * Signed LAN trust session to one saved Host, used by the background sync path.
 */
internal class SyncBackgroundSession private constructor(
	private val context: Context,
	private val endpoint: String,
	private val pin: String,
	private val session: JSONObject,
	private val remote: String?
) {
	data class Saved(val key: String, val hostId: String)

	companion object {
		private const val REGISTRY = "mogent-lan-trust-registry-v1"
		private const val REMOTE = "mogent-lan-trust-remote-v1"
		private const val LAN = "mogent-lan-trust-lan-v1"
		/**
		 * Lease length in milliseconds; the token's expiresAtMs minus issuedAtMs must equal it
		 * exactly, and it caps the local deadline.
		 */
		private const val LEASE_MS = 900_000L
		private val HEX64 = Regex("[a-f0-9]{64}")
		private val OPAQUE = Regex("[A-Za-z0-9_-]{43}")

		fun savedDevices(context: Context): List<Saved> =
			SyncBackgroundCore.parseRegistry(DeviceSecure.read(context, REGISTRY)).map { (key, hostId) ->
				Saved(key, hostId)
			}

		/**
		 * Extracts the Host's error code from a failed response; a body that is not JSON or has no
		 * code yields trust_unavailable.
		 */
		private fun code(response: LanTrustTransport.Response): String = try {
			JSONObject(response.body).optString("code", "trust_unavailable")
		} catch (e: Exception) {
			"trust_unavailable"
		}

		/**
		 * Authenticates against the saved Host with a signed challenge and returns a
		 * session whose deadline is bounded by the lease.
		 */
		fun open(context: Context, saved: Saved): SyncBackgroundSession {
			val stored = DeviceSecure.read(context, saved.key)
			// Any result other than ok becomes the exception message and stops the open before the
			// record is parsed.
			val check = SyncBackgroundCore.pairingCheck(stored, saved.hostId)
			if (check != "ok") {
				throw IllegalStateException(check)
			}
			val value = JSONObject(stored!!)
			val hostId = value.getString("hostId")
			val pin = value.getString("pin")
			val deviceId = value.getString("deviceId")
			val endpoint = SyncBackgroundCore.lanFor(
				DeviceSecure.read(context, LAN),
				saved.key,
				hostId,
				pin,
				value.getString("endpoint")
			)
			// The record must name the same host as the registry entry and carry a 64-character
			// lowercase hex pin and deviceId.
			if (hostId != saved.hostId || !HEX64.matches(pin) || !HEX64.matches(deviceId)) {
				throw IllegalStateException("trust_invalid_identity")
			}
			val identity = LanTrustIdentity.ensure(context)
			// The local identity must be the one the Host paired with, since it signs the
			// challenge below.
			if (identity.deviceId != deviceId) {
				throw IllegalStateException("trust_identity_mismatch")
			}
			// A missing or unreadable remote entry is not fatal: remote falls back to null and
			// both posts go without it.
			val remote = try {
				SyncBackgroundCore.remoteFor(DeviceSecure.read(context, REMOTE), saved.key, hostId, pin)
			} catch (e: Exception) {
				null
			}

			// The challenge payload is checked field by field before it is signed.
			val challengeBody = JSONObject().put("deviceId", deviceId).toString()
			val challengeResponse = LanTrustTransport.post(
				endpoint, pin, "/lan/v1/auth/challenge",
				challengeBody.toByteArray(Charsets.UTF_8), remote = remote
			)
			if (challengeResponse.status !in 200..299) {
				throw IllegalStateException(code(challengeResponse))
			}
			val challenge = JSONObject(challengeResponse.body)
			val payload = challenge.getString("payload")
			val challengeId = challenge.getString("challengeId")
			if (payload.length > 8192) throw IllegalStateException("trust_invalid_payload")
			val fields = JSONArray(payload)
			// Expected layout: tag, hostId, bootId, deviceId, epoch, challengeId, then two numbers
			// exactly 60000 apart, e.g. 1000 and 61000; indexes 2 and 4 are matched against the
			// token later.
			if (fields.length() != 8 || fields.getString(0) != "MoGent-LAN-Auth-v1" ||
				fields.getString(1) != hostId || !OPAQUE.matches(fields.getString(2)) ||
				fields.getString(3) != deviceId || fields.getString(5) != challengeId ||
				!OPAQUE.matches(challengeId) || fields.getLong(7) - fields.getLong(6) != 60_000L
			) {
				throw IllegalStateException("trust_invalid_payload")
			}

			val signature = LanTrustIdentity.sign(context, payload)
			// Monotonic timestamps around the authenticate call measure its round trip
			// independently of wall-clock changes.
			val requestMono = SystemClock.elapsedRealtime()
			val authBody = JSONObject().put("challengeId", challengeId).put("signature", signature).toString()
			val tokenResponse = LanTrustTransport.post(
				endpoint, pin, "/lan/v1/auth/authenticate",
				authBody.toByteArray(Charsets.UTF_8), remote = remote
			)
			val receivedMono = SystemClock.elapsedRealtime()
			if (tokenResponse.status !in 200..299) throw IllegalStateException(code(tokenResponse))

			val token = JSONObject(tokenResponse.body)
			val accessToken = token.getString("accessToken")
			val issuedAt = token.getLong("issuedAtMs")
			val expiresAt = token.getLong("expiresAtMs")
			// The token must be bound to the challenge's host, device, boot and epoch, and its
			// sessionId must equal the access token's digest.
			if (!OPAQUE.matches(accessToken) || expiresAt - issuedAt != LEASE_MS ||
				token.getString("hostId") != hostId || token.getString("deviceId") != deviceId ||
				token.getString("bootId") != fields.getString(2) || token.getLong("epoch") != fields.getLong(4) ||
				token.getString("sessionId") != LanTrustCrypto.digest(accessToken.toByteArray(Charsets.UTF_8))
			) {
				throw IllegalStateException("trust_invalid_response")
			}
			val roundTrip = receivedMono - requestMono
			// A negative or over-ten-second round trip rejects the session rather than shrinking
			// its deadline.
			if (roundTrip !in 0..10000) throw IllegalStateException("trust_clock_invalid")
			// The measured round trip and a one-second margin are deducted from the lease.
			val deadline = min(LEASE_MS, expiresAt - issuedAt) - roundTrip - 1000
			// With a 250 ms round trip: 900000 - 250 - 1000 = 898750 ms, so deadlineMono is
			// receivedMono + 898750.
			if (deadline <= 0) throw IllegalStateException("trust_expired")

			// signedPost receives this JSON on every later request; deadlineMono is on the
			// elapsedRealtime clock.
			return SyncBackgroundSession(
				context,
				endpoint,
				pin,
				JSONObject()
					.put("token", accessToken)
					.put("expiresAt", expiresAt)
					.put("hostId", hostId)
					.put("deviceId", deviceId)
					.put("bootId", fields.getString(2))
					.put("epoch", fields.getLong(4))
					.put("sessionId", token.getString("sessionId"))
					.put("serverTimeMs", issuedAt)
					.put("receivedMonoMs", receivedMono)
					.put("roundTripMs", roundTrip)
					.put("deadlineMono", receivedMono + deadline),
				remote
			)
		}
	}

	/** True only when the Host advertises a ready agent-sync version 1 with the attention operation. */
	fun agentSyncReady(): Boolean {
		// Missing fields in the describe response mean not ready, but a failed post still throws.
		val agentSync = post("/lan/v1/business/describe", "{}").optJSONObject("agentSync") ?: return false
		if (agentSync.optInt("version") != 1 || !agentSync.optBoolean("ready")) return false
		val operations = agentSync.optJSONArray("operations") ?: return false
		for (i in 0 until operations.length()) {
			if (operations.optString(i) == "agent-sync/attention") return true
		}
		return false
	}

	/** Only the attention operation is allowed. */
	fun call(op: String, body: JSONObject): JSONObject {
		if (op != "attention") throw IllegalStateException("sync_background_op")
		return post("/lan/v1/business/agent-sync/$op", body.toString())
	}

	/**
	 * Every business request is signed with the stored session; a non-2xx status such as 401
	 * throws trust_status_401.
	 */
	private fun post(route: String, body: String): JSONObject {
		val response = LanTrustTransport.signedPost(context, endpoint, pin, route, body, session, remote)
		if (response.status !in 200..299) throw IllegalStateException("trust_status_${response.status}")
		return JSONObject(response.body)
	}
}
