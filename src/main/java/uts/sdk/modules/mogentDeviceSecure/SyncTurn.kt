package uts.sdk.modules.mogentDeviceSecure

data class SyncTurn(val turnId: String, val position: Double, val status: String?, val startedAt: Long?, val completedAt: Long?)
