package uts.sdk.modules.mogentDeviceSecure

/**
 * A Host-rendered result for one item: its revision, the optional `blob`, the
 * `version` and an optional `error`.
 */
public data class SyncRender(
	val itemId: String,
	val rev: Long,
	val blob: String?,
	val version: Long,
	val error: String?,
)
