/*
 * Bundles a remote host's identity, store id, optional server time, limits JSON and sources.
 */
package uts.sdk.modules.mogentDeviceSecure

data class SyncHello(
    val remoteHostId: String,
    val storeId: String,
    val serverTime: Long?,
    val limitsJson: String,
    val sources: List<SyncSource>
)
