/*
 * Lets the background worker read a host's attention cursor and run JSON requests against the
 * agent-sync store.
 */
package uts.sdk.modules.mogentDeviceSecure

import org.json.JSONException
import org.json.JSONObject

/**
 * Access from the background worker to the agent-sync store.
 */
interface SyncBackgroundStore {
	/** Current attention cursor for the given host. */
	fun attentionCursor(host: String): String?

	@Throws(JSONException::class)
	fun execute(request: JSONObject): JSONObject
}
