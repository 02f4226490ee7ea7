/*
 * Stands in for the app runtime's worker task (io.dcloud.uts.worker.WorkerTaskImpl), which is not
 * to be had: start runs the task on a thread of its own, entry once, then onMessage for each
 * posted message in order; what the task posts with postMessage goes to the owner on that thread,
 * and a throwable escaping the task ends the worker and goes to the owner as well.
 */
package io.dcloud.uts.worker

import java.util.concurrent.LinkedBlockingQueue

open class WorkerTaskImpl {
    private val queue = LinkedBlockingQueue<Any>()
    private var owner: ((Any?) -> Unit)? = null
    private var thread: Thread? = null

    /** True from start until stop or the task fails. */
    @Volatile private var running = false

    /** Runs once on the worker thread before any message. */
    open fun entry() {}

    /** Runs on the worker thread for each posted message, in order. */
    open fun onMessage(message: Any) {}

    /** From the task: hands message to the owner; dropped once the worker stopped. */
    fun postMessage(message: Any?) {
        if (running) owner?.invoke(message)
    }

    /** Owner side: starts the worker thread; deliver gets what the task posts, fail what it throws. */
    fun start(deliver: (Any?) -> Unit, fail: (Throwable) -> Unit) {
        owner = deliver
        running = true
        thread = Thread({
            try {
                entry()
                while (running) onMessage(queue.take())
            } catch (_: InterruptedException) {
            } catch (e: Throwable) {
                if (running) {
                    running = false
                    fail(e)
                }
            }
            running = false
        }, javaClass.simpleName).apply { isDaemon = true; start() }
    }

    /** Owner side: queues message for onMessage; false when the worker no longer runs. */
    fun post(message: Any): Boolean {
        if (!running) return false
        queue.put(message)
        return true
    }

    /** Owner side: ends the worker; queued messages are dropped. */
    fun stop() {
        running = false
        thread?.interrupt()
    }
}
