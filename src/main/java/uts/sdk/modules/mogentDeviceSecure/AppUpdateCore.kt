/*
 * Downloads an update package over HTTP(S) into a destination file and checks it before it is
 * used, then compares archive facts against expected ones. download validates its inputs, then
 * calls once up to three times. once resumes from a ".part" file with a Range request and follows
 * redirects by hand, re-checking each target. It streams bytes into the part file while hashing
 * and reporting throttled progress, then renames the file into place through finish. Every outcome
 * is a string code, and an empty string means success.
 */
package uts.sdk.modules.mogentDeviceSecure

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest

internal object AppUpdateCore {
    /**
     * Upper bound of 300 MiB for the declared size; a size exactly equal to it is still accepted.
     */
    const val MAX_SIZE = 300L * 1024L * 1024L
    val RELEASE_PREFIXES = listOf(
        "https://www.vendor-one.example/downloads/",
        "https://cdn.vendor-two.example/upload/app/"
    )
    private val REDIRECTS = setOf(301, 302, 303, 307, 308)
    private const val MAX_REDIRECTS = 5
    private const val ATTEMPTS = 3
    /**
     * Only lowercase hex matches, so an uppercase digest is rejected as update_hash_invalid.
     */
    private val HEX64 = Regex("[0-9a-f]{64}")
    private val HTTP_5XX = Regex("update_http_5\\d\\d")

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes printed unsigned (-1 gives
     * "ff"), so a 32-byte SHA-256 yields 64 characters that HEX64 accepts.
     */
    fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { value -> "%02x".format(value) }

    fun urlAllowed(url: String, prefixes: List<String>): Boolean {
        if (url.isEmpty() || url.length > 2048 || url.contains("..")) {
            return false
        }
        // Rejects control characters, space, non-ASCII and the characters that would start an
        // escape, user info, query or fragment, so percent-encoded traversal cannot get past the
        // ".." check.
        if (url.any { it.code <= 0x20 || it.code >= 0x7f || it in "\\@#?%" }) {
            return false
        }
        // Only prefixes ending in "/" count, so ".../downloads/" cannot match ".../downloadsX";
        // the first matching prefix is used.
        val prefix = prefixes.firstOrNull { it.endsWith("/") && url.startsWith(it) } ?: return false
        val remainder = url.substring(prefix.length)
        // "v2/app.apk" passes, while "v2//app.apk" or a trailing "/" produces an empty segment and
        // is rejected.
        if (remainder.isEmpty() || remainder.split('/').any {
                it.isEmpty() || it == "." || it == ".."
            }) {
            return false
        }
        // Parsing confirms that the textual prefix match also holds structurally: same scheme,
        // host and port, and no user info, query or fragment. Any parse error yields false.
        return try {
            val parsed = URI(url)
            val base = URI(prefix)
            parsed.isAbsolute && parsed.scheme == base.scheme && parsed.rawUserInfo == null &&
                parsed.host != null &&
                parsed.host == base.host && parsed.port == base.port && parsed.rawQuery == null &&
                parsed.rawFragment == null && parsed.rawPath.startsWith(base.rawPath)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * sleep and now are parameters so that backoff and timing can be replaced; all input checks
     * return a code before anything on disk is touched.
     */
    fun download(
        url: String,
        size: Long,
        sha256: String,
        dest: File,
        prefixes: List<String>,
        sleep: (Long) -> Unit = { Thread.sleep(it) },
        now: () -> Long = { System.nanoTime() / 1_000_000L },
        progress: (DownloadProgress) -> Unit
    ): String {
        if (!urlAllowed(url, prefixes)) return "update_url_rejected"
        if (size <= 0L || size > MAX_SIZE) return "update_size_invalid"
        if (!HEX64.matches(sha256)) return "update_hash_invalid"
        // Any old destination is removed first, so a failed run leaves nothing at dest; the .part
        // file is kept for resuming.
        dest.delete()
        dest.parentFile?.mkdirs()
        val part = File("${dest.path}.part")
        var code = ""
        // The loop stops on success or on a code that is not retryable; after three failures the
        // last code is returned.
        for (attempt in 1..ATTEMPTS) {
            // 重试前线性退避：第 n 次尝试等待 (n-1) 秒
            if (attempt > 1) sleep((attempt - 1) * 1000L)
            code = once(url, size, sha256, dest, part, prefixes, now, progress)
            if (code.isEmpty()) break
            if (!retryable(code)) break
        }
        return code
    }

    /**
     * Resume mismatches are retryable because the part file has already been deleted, so the next
     * attempt starts fresh; 5xx covers codes such as update_http_503.
     */
    private fun retryable(code: String): Boolean =
        code == "update_network" || code == "update_resume_mismatch" || code == "update_http_408" ||
            code == "update_http_429" || HTTP_5XX.matches(code)

    private fun once(
        url: String,
        size: Long,
        sha256: String,
        dest: File,
        part: File,
        prefixes: List<String>,
        now: () -> Long,
        progress: (DownloadProgress) -> Unit
    ): String {
        // A part longer than size is discarded. A part exactly equal to size is hashed and
        // finished without any network call if the digest matches.
        var resume = if (part.exists()) part.length() else 0L
        if (resume > size) {
            part.delete()
            resume = 0
        }
        if (resume == size) {
            if (fileHex(part) == sha256) return finish(part, dest)
            part.delete()
            resume = 0
        }
        var current = url
        var redirects = 0
        var connection: HttpURLConnection? = null
        try {
            // One request per iteration; a redirect replaces current and loops, and the sixth hop
            // is rejected.
            while (true) {
                val instance = URL(current).openConnection() as HttpURLConnection
                connection = instance
                // Redirects are followed manually so that each Location goes through urlAllowed
                // before it is requested.
                instance.instanceFollowRedirects = false
                instance.connectTimeout = 15_000
                instance.readTimeout = 30_000
                // No compression, so the byte count compares directly with size and the digest
                // covers the file bytes.
                instance.setRequestProperty("Accept-Encoding", "identity")
                if (resume > 0) instance.setRequestProperty("Range", "bytes=$resume-")
                val code = instance.responseCode
                if (code in REDIRECTS) {
                    val location = instance.getHeaderField("Location")
                    instance.disconnect()
                    if (location == null || location.contains("..")) {
                        return "update_redirect_rejected"
                    }
                    redirects++
                    if (redirects > MAX_REDIRECTS) {
                        return "update_redirect_rejected"
                    }
                    // A relative Location resolves against the current URL: "b.apk" from
                    // ".../app/v1/a" gives ".../app/v1/b.apk".
                    val next = runCatching { URI(current).resolve(location).toString() }.getOrNull()
                    if (next == null || !urlAllowed(next, prefixes)) {
                        return "update_redirect_rejected"
                    }
                    current = next
                    continue
                }
                // Appending requires an exact Content-Range, e.g. resume 1000 and size 5000 expect
                // "bytes 1000-4999/5000".
                val append = if (code == 206 && resume > 0) {
                    val expectedRange = "bytes $resume-${size - 1}/$size"
                    if (instance.getHeaderField("Content-Range") != expectedRange) {
                        part.delete()
                        instance.disconnect()
                        return "update_resume_mismatch"
                    }
                    true
                } else if (code == 200) {
                    // 服务器不接受/忽略 Range 时明确退回完整下载；416 则视为断点不一致。
                    resume = 0
                    false
                } else if (code == 416) {
                    part.delete()
                    instance.disconnect()
                    return "update_resume_mismatch"
                } else {
                    instance.disconnect()
                    return "update_http_$code"
                }
                // When appending, the digest is first fed the existing part bytes so that the
                // final hash covers the whole file.
                val digest = MessageDigest.getInstance("SHA-256")
                if (append) feed(digest, part)
                val meter = SpeedMeter()
                // Baseline sample at the resume offset, taken before any bytes are read.
                meter.sample(now(), resume, size)
                if (append) progress(DownloadProgress(resume, size, -1L, -1L, true))
                var downloaded = resume
                var overflow = false
                instance.inputStream.use { input ->
                    FileOutputStream(part, append).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var lastProgress = now()
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // Bytes beyond the declared size abort the read; the part is then
                            // deleted and update_size_mismatch ends the retries.
                            if (downloaded + read > size) {
                                overflow = true
                                break
                            }
                            downloaded += read
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                            // 已知总长度：节流 ~300ms 上报一次（末端即刻上报）。
                            val nowMs = now()
                            if (nowMs - lastProgress >= 300L || downloaded == size) {
                                lastProgress = nowMs
                                val speed = meter.sample(lastProgress, downloaded, size)
                                progress(
                                    DownloadProgress(downloaded, size, speed.first, speed.second, append)
                                )
                            }
                        }
                        // Flushes the written bytes to storage before the part is hashed and
                        // renamed.
                        output.fd.sync()
                    }
                }
                if (overflow) {
                    part.delete()
                    instance.disconnect()
                    return "update_size_mismatch"
                }
                // A short stream keeps the part, so the next attempt resumes with a Range request.
                if (downloaded < size) {
                    instance.disconnect()
                    return "update_network"
                }
                val actual = hex(digest.digest())
                if (actual != sha256) {
                    part.delete()
                    // After a resumed download, a mismatch is reported as retryable so the next
                    // attempt downloads from scratch; a fresh download's mismatch is final.
                    val result = if (append) "update_resume_mismatch" else "update_hash_mismatch"
                    instance.disconnect()
                    return result
                }
                val result = finish(part, dest)
                instance.disconnect()
                return result
            }
        } catch (_: IOException) {
            return "update_network"
        } finally {
            // Covers the exception paths; on the early-return paths this repeats an earlier
            // disconnect.
            connection?.disconnect()
        }
    }

    /**
     * A failed rename deletes the part and returns update_storage, which is not retried.
     */
    private fun finish(part: File, dest: File): String {
        if (!part.renameTo(dest)) {
            part.delete()
            return "update_storage"
        }
        return ""
    }

    private fun feed(digest: MessageDigest, file: File) {
        FileInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
    }

    /**
     * A read error returns "", which never equals a 64-character expected hash, so the part is
     * deleted and downloaded again.
     */
    private fun fileHex(file: File): String = try {
        val digest = MessageDigest.getInstance("SHA-256")
        feed(digest, file)
        hex(digest.digest())
    } catch (_: IOException) {
        ""
    }

    /**
     * The order of checks decides the code: with installed 10 and actual 10, the result is
     * update_version_not_newer even when expected is also 10.
     */
    fun verifyArchive(expected: ArchiveFacts, actual: ArchiveFacts, installedVersionCode: Long): String {
        if (actual.packageName != expected.packageName) return "update_package_mismatch"
        if (actual.versionCode <= installedVersionCode) return "update_version_not_newer"
        if (actual.versionCode != expected.versionCode) return "update_version_mismatch"
        if (!HEX64.matches(actual.signerSha256) || actual.signerSha256 != expected.signerSha256) {
            return "update_signer_mismatch"
        }
        return ""
    }
}
