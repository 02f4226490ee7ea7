package uts.sdk.modules.mogentDeviceSecure

/**
 * A decision on one item of a conversation, with its state, optional reason and
 * detail, time and optional answers.
 */
public data class SyncResponse(
	val itemId: String,
	val conversationId: String,
	val requestId: String,
	val decision: String,
	val state: String,
	val reason: String?,
	val detail: String?,
	val at: Long,
	val answers: List<String>? = null,
)
