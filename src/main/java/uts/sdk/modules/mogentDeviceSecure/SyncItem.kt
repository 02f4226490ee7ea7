/*
 * One synced conversation item: ids, position, role, kind, status, text and extra JSON.
 */
package uts.sdk.modules.mogentDeviceSecure

data class SyncItem(
  val itemId: String,
  val turnId: String?,
  val position: Double,
  val role: String?,
  val kind: String,
  val status: String?,
  val createdAt: Long?,
  val nativeType: String?,
  val text: String,
  val extraJson: String,
  val sentRequestId: String? = null
)
