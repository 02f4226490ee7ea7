/*
 * Entry functions 4-6 of the bridge. queryDraftStore and querySyncStore hand a JSON request to
 * DraftStore or SyncStore on that store's own worker thread, one request at a time, and report
 * (result, "") or ("", code). saveAttachmentPreview writes a previewable image attachment into the
 * app's cache dir as <id>.png or <id>.jpg and reports (path, "") or ("", code).
 */
package uts.sdk.modules.mogentDeviceSecure

import android.content.Context
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

private fun queue(name: String): ExecutorService =
  Executors.newSingleThreadExecutor { r -> Thread(r, name).apply { isDaemon = true } }

private val DRAFT_QUEUE = queue("mogent-draft-store")
private val SYNC_QUEUE = queue("mogent-sync-store")

/**
 * Runs store on queue and calls cb once: with the result, or with the thrown message when it
 * matches code, else with fallback. Any Throwable is answered, so no request leaves cb uncalled; cb
 * runs outside the try, so a throwing cb is not reported twice.
 */
private fun runStore(queue: ExecutorService, store: (Context, String) -> String, request: String, code: Regex, fallback: String, cb: (String, String) -> Unit) {
  val context = UTSAndroid.getAppContext()!!
  queue.execute {
    var failure = ""
    val result = try {
      store(context, request)
    } catch (error: Throwable) {
      failure = error.message?.takeIf { code.matches(it) } ?: fallback
      ""
    }
    cb(result, failure)
  }
}

fun queryDraftStore(request: String, cb: (String, String) -> Unit) {
  runStore(DRAFT_QUEUE, DraftStore::execute, request, Regex("(draft|legacy)_[A-Za-z_]{1,60}"), "draft_failed", cb)
}

/**
 * SyncStore already answers a bad field as {ok:false, code} text; only what it throws becomes a
 * code here.
 */
fun querySyncStore(request: String, cb: (String, String) -> Unit) {
  runStore(SYNC_QUEUE, SyncStore::execute, request, Regex("sync_[a-z_]{1,60}"), "sync_failed", cb)
}

/**
 * The request is {id, mediaType, data}: a 64-hex attachment id, image/png or image/jpeg, and the
 * bytes in standard base64, 1..2,097,152 of them as for SyncSqlApi's previewable attachments.
 */
fun saveAttachmentPreview(request: String, cb: (String, String) -> Unit) {
  val path = try {
    val json = JSONObject(request)
    val id = json.opt("id") as? String
    if (id == null || !Regex("[0-9a-f]{64}").matches(id)) throw IllegalArgumentException("preview_invalid_id")
    val extension = when (json.opt("mediaType")) {
      "image/png" -> "png"
      "image/jpeg" -> "jpg"
      else -> throw IllegalArgumentException("preview_invalid_type")
    }
    val bytes = try {
      Base64.getDecoder().decode(json.opt("data") as? String ?: throw IllegalArgumentException())
    } catch (_: IllegalArgumentException) {
      throw IllegalArgumentException("preview_invalid_encoding")
    }
    if (bytes.size !in 1..2_097_152) throw IllegalArgumentException("preview_invalid_size")
    val file = File(UTSAndroid.getAppContext()!!.cacheDir, "$id.$extension")
    file.writeBytes(bytes)
    file.absolutePath
  } catch (error: Exception) {
    cb("", error.message?.takeIf { Regex("preview_[a-z_]{1,60}").matches(it) } ?: "preview_failed")
    return
  }
  cb(path, "")
}
