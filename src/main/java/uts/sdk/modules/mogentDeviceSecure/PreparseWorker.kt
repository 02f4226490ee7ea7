/*
 * Entry functions of the preparse worker: start runs one PreparseWorkerTask on a worker of its own
 * and hands each message it posts to the caller, post sends it a message, stop ends it.
 */
package uts.sdk.modules.mogentDeviceSecure

import io.dcloud.uts.UTSJSONObject

/** The running worker; null before the first start and after stop. */
private var preparseWorker: PreparseWorkerTask? = null

/**
 * Starts a PreparseWorkerTask. onMessage gets every message it posts (stage, ready, result) and
 * onError is called when the worker fails. A worker already running is stopped and replaced.
 */
fun startPreparseWorker(onMessage: (UTSJSONObject) -> Unit, onError: () -> Unit) {
  preparseWorker?.stop()
  preparseWorker = PreparseWorkerTask().also { task ->
    task.start({ onMessage(it as UTSJSONObject) }, { onError() })
  }
}

/** Posts message to the worker; false when none runs. */
fun postPreparseWorker(message: UTSJSONObject): Boolean {
  return preparseWorker?.post(message) ?: false
}

/** Stops the worker, if any; what it would still post is dropped. */
fun stopPreparseWorker() {
  preparseWorker?.stop()
  preparseWorker = null
}
