/*
 * Stand-in for the app runtime's promise (io.dcloud.uts.UTSPromise): settles once; then and catch
 * run their handler when it settles (at once if it already has), on the settling thread.
 */
package io.dcloud.uts

class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var settled = false
    private var value: T? = null
    private var reason: Any? = null
    private var failed = false
    private val waiting = ArrayList<() -> Unit>()

    init {
        try {
            executor({ settle(it, null, false) }, { settle(null, it, true) })
        } catch (e: Throwable) {
            settle(null, e, true)
        }
    }

    private fun settle(v: T?, r: Any?, rejected: Boolean) {
        val run = synchronized(this) {
            if (settled) return
            settled = true; value = v; reason = r; failed = rejected
            ArrayList(waiting).also { waiting.clear() }
        }
        run.forEach { it() }
    }

    private fun whenSettled(action: () -> Unit) {
        val now = synchronized(this) { if (!settled) waiting.add(action); settled }
        if (now) action()
    }

    @Suppress("UNCHECKED_CAST")
    fun <R> then(fn: (T) -> R): UTSPromise<R> = UTSPromise { resolve, reject ->
        whenSettled { if (failed) reject(reason) else try { resolve(fn(value as T)) } catch (e: Throwable) { reject(e) } }
    }

    /**
     * On a fulfilled promise this resolves with Unit, whereas a script Promise's catch passes the
     * fulfilled value on.
     */
    fun `catch`(fn: (Any?) -> Unit): UTSPromise<Unit> = UTSPromise { resolve, reject ->
        whenSettled { if (failed) try { resolve(fn(reason)) } catch (e: Throwable) { reject(e) } else resolve(Unit) }
    }

    companion object {
        fun <T> resolve(value: T): UTSPromise<T> = UTSPromise { ok, _ -> ok(value) }
        fun reject(reason: Any?): UTSPromise<Nothing> = UTSPromise { _, fail -> fail(reason) }
    }
}
