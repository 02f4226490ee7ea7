/*
 * Sort key for list paging: pinned flag, recency time, host and conversation.
 */
package uts.sdk.modules.mogentDeviceSecure

data class SyncListBefore(
  val pinned: Boolean,
  val recencyAt: Long,
  val host: String,
  val conversation: String
)
