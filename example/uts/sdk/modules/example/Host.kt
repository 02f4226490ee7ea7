/*
 * The app runtime's part, as the example and the tests play it under Robolectric: it creates the
 * app and an activity, installs the stand-ins that the runtime and the device provide, calls both
 * modules' registerUTSMethod(), and then sends script calls through the bridge.
 */
package uts.sdk.modules.example

import android.app.Activity
import android.os.Looper
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.device.DeviceKeyStore

object Host {
    const val MODULE = "mogent-device-secure"
    const val SCAN = "_uni-scanCode"

    /** When set, every callback invocation is handed to it as well (the example prints them). */
    @Volatile var onCallback: ((Recorder, List<Any?>) -> Unit)? = null

    fun boot(): Activity {
        DeviceKeyStore.install()
        AndroidSystem.reset()
        return start()
    }

    /** The app starts (again after its process ended, with the same data): its activity, then the modules. */
    fun start(): Activity {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.install(RuntimeEnvironment.getApplication(), activity)
        uts.sdk.modules.mogentDeviceSecure.UniUTSMethodRegister.registerUTSMethod()
        uts.sdk.modules.DCloudUniScanCode.UniUTSMethodRegister.registerUTSMethod()
        return activity
    }

    fun call(module: String, id: Int, vararg args: Any?): Any? = UTSBridge.call(module, id, arrayOf(*args))

    /**
     * Runs what other threads posted to the main thread. An exception that escapes it goes to the
     * thread's uncaught-exception handler, as Android's looper lets it.
     */
    fun idle() {
        try {
            shadowOf(Looper.getMainLooper()).idle()
        } catch (e: Throwable) {
            Thread.currentThread().let { it.uncaughtExceptionHandler!!.uncaughtException(it, e) }
        }
    }

    /** Script's view of a value: objects and arrays as JSON, everything else as it prints. */
    fun show(value: Any?): String = when (value) {
        null, is String, is Number, is Boolean, is UTSJSONObject, is UTSArray<*>, is Map<*, *> -> JSON.stringify(value)
        is Array<*> -> value.joinToString(", ", "[", "]") { show(it) }
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        else -> value.toString()
    }
}

/** A script callback that records what it is called with. */
class Recorder(val name: String) : UTSCallback() {
    private val received = ArrayList<List<Any?>>()

    val calls: List<List<Any?>> get() = synchronized(received) { ArrayList(received) }

    override fun invoke(vararg args: Any?) {
        val values = args.toList()
        synchronized(received) { received.add(values) }
        Host.onCallback?.invoke(this, values)
    }

    /** Waits (on the main thread, running its posted work) until count calls have arrived. */
    fun await(count: Int, timeoutMs: Long = 10_000): List<List<Any?>> {
        AndroidSystem.until(timeoutMs) { calls.size >= count }
        Host.idle()
        return calls
    }
}
