/*
 * Carries one request's id together with its text and state.
 */
package uts.sdk.modules.mogentDeviceSecure

data class SyncEcho(
    val requestId: String,
    val text: String,
    val state: String
)
