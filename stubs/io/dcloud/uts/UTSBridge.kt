/*
 * Stand-in for the app runtime's bridge (io.dcloud.uts.UTSBridge). The runtime is not to be had:
 * this keeps one handler per module name, hands out handles for class instances, and lets the
 * host side (the example, tests) send a call (module, method id, arguments) to a handler, turning
 * handles back into their instances as the runtime does.
 */
package io.dcloud.uts

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** A handle that stands for a Kotlin instance on the script side. */
data class UTSInstanceHandle(val id: Int)

object UTSBridge {
    private val handlers = ConcurrentHashMap<String, (Number, Array<Any?>) -> Any?>()
    private val instances = ConcurrentHashMap<Int, Any>()
    private val nextId = AtomicInteger(1)

    fun registerUTSMethod(module: String, handler: (Number, Array<Any?>) -> Any?) {
        handlers[module] = handler
    }

    fun registerJavaScriptClassInstance(instance: Any): Any {
        val id = nextId.getAndIncrement()
        instances[id] = instance
        return UTSInstanceHandle(id)
    }

    /** Host side: delivers one script call; throws when the module has no handler. */
    fun call(module: String, methodId: Number, args: Array<Any?>): Any? {
        val handler = handlers[module] ?: throw UTSError("module $module not registered")
        return handler(methodId, Array(args.size) { i -> args[i].let { if (it is UTSInstanceHandle) instances[it.id] ?: it else it } })
    }
}
