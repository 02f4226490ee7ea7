/*
 * Immutable value record of one attention item within a conversation; data class equality compares
 * every field, including the optional answer details.
 */
package uts.sdk.modules.mogentDeviceSecure

data class SyncAttention(
  val itemId: String,
  val conversationId: String,
  val kind: String,
  val state: String,
  val title: String?,
  val discoveredAt: Long,
  val sourceAt: Long?,
  val answeredAt: Long?,
  val closedAt: Long?,
  val answerable: Boolean = false,
  val messageItemId: String? = null,
  val question: String? = null,
  val permission: String? = null
)
