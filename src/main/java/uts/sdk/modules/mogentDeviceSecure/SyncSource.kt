/*
 * Immutable record describing one sync source and its availability.
 */
package uts.sdk.modules.mogentDeviceSecure

data class SyncSource(
  val sourceId: String,
  val provider: String,
  val name: String?,
  val availability: String,
  val scopeRevision: String,
  val capabilitiesJson: String
)
