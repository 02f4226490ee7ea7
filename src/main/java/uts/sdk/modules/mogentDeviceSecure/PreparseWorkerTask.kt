/*
 * Runs inside a worker. entry initializes the markdown converter and reports ready or init-error.
 * onMessage decodes a parse request, pre-parses its items and posts the result. Progress is posted
 * as stage messages along the way.
 */
package uts.sdk.modules.mogentDeviceSecure

import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.toString
import io.dcloud.uts.minus
import io.dcloud.uts._uO
import io.dcloud.uts.worker.WorkerTaskImpl
import uts.sdk.modules.uniCmark.initMd2html

/**
 * Worker task that pre-parses posted items with preparseItems and posts stage
 * updates and the result back.
 */
open class PreparseWorkerTask : WorkerTaskImpl() {
  override fun entry() {
    postMessage(_uO("phase" to "stage", "stage" to "entry"))
    initMd2html().then {
      postMessage(_uO("phase" to "ready"))
    }.`catch` {
      postMessage(_uO("phase" to "init-error"))
    }
  }

  override fun onMessage(message: Any) {
    postMessage(_uO("phase" to "stage", "stage" to "got"))
    // Anything other than a JSON object, or an action other than parse, ends with a stage message
    // and no result.
    val data = try {
      message as UTSJSONObject
    } catch (_: Throwable) {
      postMessage(_uO("phase" to "stage", "stage" to "not-object"))
      return
    }
    if ((data.getString("action") ?: "") != "parse") {
      postMessage(_uO("phase" to "stage", "stage" to "no-action"))
      return
    }
    val batchKey = data.getString("batchKey") ?: ""
    postMessage(_uO("phase" to "stage", "stage" to "received"))
    try {
      val itemsJson = data.getString("itemsJson") ?: "[]"
      // A missing itemsJson or a null parse both yield an empty batch.
      val items = JSON.parse<UTSArray<UTSJSONObject>>(itemsJson) ?: UTSArray()
      postMessage(_uO("phase" to "stage", "stage" to "items-" + items.length.toString(10)))
      val t0 = Date.now()
      val results = preparseItems(items)
      val resultsJson = JSON.stringify(results)
      postMessage(_uO("phase" to "stage", "stage" to "parsed-" + (Date.now() - t0).toString(10)))
      // batchKey is echoed so the receiver can pair the result with its request. A failure sends
      // error instead of resultsJson.
      postMessage(_uO("phase" to "result", "batchKey" to batchKey, "resultsJson" to resultsJson))
    } catch (_: Throwable) {
      postMessage(_uO("phase" to "result", "batchKey" to batchKey, "error" to "preparse_worker_failed"))
    }
  }
}
