/*
 * Holds one conversation's synced state as an immutable value; only conversationId and deleted
 * must be given, and every other field falls back to a default.
 */
package uts.sdk.modules.mogentDeviceSecure

/**
 * Data class equality compares every field, so any changed flag, timestamp or position makes
 * records unequal.
 */
data class SyncConversation(
    val conversationId: String,
    val deleted: Boolean,
    val projectId: String? = null,
    val provider: String = "",
    val title: String? = null,
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
    val recencyAt: Long = 0L,
    val archived: Boolean = false,
    val nativePinned: Boolean = false,
    val status: String = "unknown",
    val statusAt: Long? = null,
    val lastPosition: Double? = null,
    val messagesSeq: Long = 0L,
    val pinned: Boolean = false,
    val alias: String? = null,
    val readPosition: Double? = null,
    val capabilitiesJson: String = "{}",
    val nativeConversationId: String? = null,
    val nativeHostId: String? = null,
)
