/*
 * The values the update code passes around: DownloadProgress is what AppUpdateCore.download reports
 * while bytes arrive, ArchiveFacts what AppUpdateCore.verifyArchive compares.
 */
package uts.sdk.modules.mogentDeviceSecure

/**
 * Bytes received of total; bytesPerSec and etaSec are SpeedMeter's estimate (-1 while unknown);
 * resumed is true when the download continues a partial file.
 */
data class DownloadProgress(
    val received: Long,
    val total: Long,
    val bytesPerSec: Long,
    val etaSec: Long,
    val resumed: Boolean,
)

/**
 * A package's name, version code and SHA-256 hex of its signing certificate.
 */
data class ArchiveFacts(
    val packageName: String,
    val versionCode: Long,
    val signerSha256: String,
)
