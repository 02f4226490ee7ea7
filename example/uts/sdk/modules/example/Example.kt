/*
 * The program's start: plays the app runtime under Robolectric, then sends the bridge calls of a
 * calls file and prints each result or thrown error, and every callback invocation.
 *
 * Calls file: one call a line, `<module> <method id> <JSON array of arguments>`; blank lines and
 * lines starting with # are skipped. In the arguments, JSON objects arrive as UTSJSONObject and
 * arrays as UTSArray; the strings "$cb:NAME" (a callback that prints), "$view" (a native view
 * element on the activity) and "$N" (what call N returned) stand for those values, "$$..." for a
 * string starting with "$"; {"$json": VALUE} is VALUE written as JSON text. Inside strings,
 * ${host.endpoint}, ${host.pin} and ${host.hostId} name the Agent Host stand-in, and
 * ${cb.NAME.a.b} the first value that callback NAME last got (waiting for it), read down the path
 * a.b through JSON objects and JSON text. A line `wait MS` waits that long, running the main
 * thread's work; a line `host [ITEMS]` starts the Agent Host stand-in on loopback, serving the
 * attention items of the JSON array ITEMS, and approves this device there, as a user does on the
 * desktop; `edge` starts the tunnel-edge stand-in in front of it, lets the tunnel code take its
 * loopback URL, and ${edge.url} names it. The other lines play the Android system
 * (AndroidSystem): `grant PERMISSION...`, `tap`, `job`, `boot`, `alarm`, `sleep`, `wake`,
 * `screen FILE`, and for an app update `installed VERSIONCODE CERT`, `release FILE VERSIONCODE
 * CERT` (the release-server stand-in, named by ${release.url}, ${release.size} and
 * ${release.sha256}) and `install ok|cancel`; `camera FILE` makes the scanner's camera see that
 * image. After every line the services that the app started or stopped are run as the system
 * does, and what the system did is printed.
 */
package uts.sdk.modules.example

import android.animation.ValueAnimator
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Config
import stubs.host.AgentHost
import stubs.host.ReleaseServer
import stubs.host.TunnelEdge
import uts.sdk.modules.DCloudUniScanCode.cameraPicture
import uts.sdk.modules.mogentDeviceSecure.AppUpdateCore
import uts.sdk.modules.mogentDeviceSecure.LanTrustIdentity
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [InstallerSession::class])
class Example {
    private var lastCallbackAt = System.currentTimeMillis()
    private val callbacks = HashMap<String, Recorder>()
    private var host: AgentHost? = null
    private var edge: TunnelEdge? = null
    private var release: ReleaseServer? = null
    private lateinit var activity: android.app.Activity

    @Test
    fun run() {
        // The device runs with animations off, so a drawn window shows a spinner's still ring.
        ValueAnimator.setDurationScale(0f)
        activity = Host.boot()
        Host.onCallback = { cb, args ->
            synchronized(this) {
                lastCallbackAt = System.currentTimeMillis()
                println("  callback ${cb.name}(${args.joinToString(", ") { Host.show(it) }})")
            }
        }
        val results = HashMap<Int, Any?>()
        var n = 0
        for (raw in File(System.getProperty("example.calls")).readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val parts = line.split(Regex("\\s+"), 3)
            val act = act(parts, line.substringAfter(parts[0]).trim())
            if (act != null) {
                if (act.isNotEmpty()) synchronized(this) { println(act) }
                settle()
                continue
            }
            n += 1
            val text = try {
                val args = JSONArray(parts.getOrElse(2) { "[]" }).let { a -> Array(a.length()) { arg(a.get(it), results, activity) } }
                val result = Host.call(parts[0], parts[1].toInt(), *args)
                results[n] = result
                "[$n] ${parts[0]} ${parts[1]} -> ${Host.show(result)}"
            } catch (e: Throwable) {
                "[$n] ${parts[0]} ${parts[1]} !! ${e.javaClass.simpleName}: ${e.message}"
            }
            synchronized(this) { println(text) }
            settle()
        }
        // Callbacks from other threads may still come: wait until they have been quiet for a while.
        val end = System.currentTimeMillis() + 20_000
        synchronized(this) { lastCallbackAt = System.currentTimeMillis() }
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - synchronized(this) { lastCallbackAt } < 1_500) waitFor(50)
        Host.onCallback = null
        edge?.close()
        release?.close()
        host?.close()
    }

    /** Does what a line that is not a call says; returns the text to print, null for a call. */
    private fun act(parts: List<String>, rest: String): String? = when (parts[0]) {
        "wait" -> "".also { waitFor(rest.toLong()) }
        "host" -> {
            val started = AgentHost().also { host = it }
            if (rest.isNotEmpty()) JSONArray(rest).let { a -> for (i in 0 until a.length()) started.items.add(a.getJSONObject(i)) }
            started.approve(LanTrustIdentity.ensure(RuntimeEnvironment.getApplication()).pem)
            "host: Agent Host stand-in at ${started.endpoint} serving ${started.items.size} attention items, this device approved"
        }
        "edge" -> {
            System.setProperty("mogent.tunnel.loopbackTest", "1")
            "edge: tunnel edge stand-in at ${TunnelEdge(host!!.port).also { edge = it }.url}, in front of the Agent Host"
        }
        "grant" -> "grant: ${rest.split(Regex("\\s+")).also { AndroidSystem.grant(*it.toTypedArray()) }.joinToString(", ")} granted"
        "tap" -> "tap: " + (AndroidSystem.tap()?.let { "${it.javaClass.simpleName} started" + if (it.isFinishing) " and finished" else "" } ?: "no notification posted")
        "job" -> "job: " + AndroidSystem.runJobs().ifEmpty { listOf("no job pending") }.joinToString("; ")
        "boot" -> "boot: BOOT_COMPLETED delivered to " + AndroidSystem.bootCompleted().joinToString(", ")
        "alarm" -> "alarm: " + if (AndroidSystem.alarm()) "went off" else "none set"
        "sleep" -> "sleep: screen off".also { AndroidSystem.screen(false) }
        "wake" -> "wake: screen on".also { AndroidSystem.screen(true) }
        "screen" -> "screen: ${AndroidSystem.draw(activity, File(rest))} window drawn to $rest"
        "camera" -> "camera: sees $rest".also { cameraPicture = rest }
        "installed" -> rest.split(Regex("\\s+")).let { (code, certificate) ->
            AndroidSystem.installed(code.toLong(), certificate)
            "installed: the device knows this app at version $code, signed with certificate $certificate"
        }
        "release" -> rest.split(Regex("\\s+")).let { (file, code, certificate) ->
            release?.close()
            val started = ReleaseServer(File(file), AppUpdateCore.RELEASE_PREFIXES[0]).also { release = it }
            AndroidSystem.httpsProxy(started.port, started.certificate.certificate)
            // Where the app keeps a downloaded package: the package parser reads these facts there.
            AndroidSystem.archive(File(RuntimeEnvironment.getApplication().cacheDir, "updates/${started.sha256}.apk").path, code.toLong(), certificate)
            "release: release-server stand-in serves $file at ${started.url} (${started.size} bytes), reached through the " +
                "device's HTTPS proxy setting 127.0.0.1:${started.port}; the package in it: version $code, signed with certificate $certificate"
        }
        "install" -> "install: " + (AndroidSystem.install(rest == "ok")?.let { "the user ${if (rest == "ok") "confirms" else "cancels"} session $it" } ?: "no install waits")
        else -> null
    }

    /**
     * Runs the main thread's work and the system's part, printing what the system did. When the
     * app's process ends, the app starts again with the same data.
     */
    private fun settle() {
        val done = try {
            AndroidSystem.settle()
        } catch (e: AndroidSystem.ProcessEnded) {
            activity = Host.start()
            listOf("${e.message}; the app starts again")
        }
        synchronized(this) { done.forEach { println("  system: $it") } }
    }

    private fun waitFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            settle()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    private fun arg(value: Any?, results: Map<Int, Any?>, activity: android.app.Activity): Any? = when {
        value == JSONObject.NULL -> null
        value is JSONObject && value.length() == 1 && value.has("\$json") -> JSON.stringify(arg(value.get("\$json"), results, activity))
        value is JSONObject -> UTSJSONObject().also { o -> value.keys().forEach { o[it] = arg(value.get(it), results, activity) } }
        value is JSONArray -> UTSArray<Any?>().also { a -> for (i in 0 until value.length()) a.add(arg(value.get(i), results, activity)) }
        value is String && value.startsWith("$$") -> value.substring(1)
        value is String && value.startsWith("\$cb:") -> Recorder(value.substring(4)).also { callbacks[it.name] = it }
        value == "\$view" -> UniNativeViewElement(activity)
        value is String && Regex("\\$\\d+").matches(value) -> results[value.substring(1).toInt()]
        value is String -> Regex("\\$\\{([^}]+)}").replace(value) { lookup(it.groupValues[1].split(".")) }
        else -> value
    }

    /** The text that ${host.…}, ${edge.url} or ${cb.NAME.path} names. */
    private fun lookup(path: List<String>): String {
        val root: Any? = when (path[0]) {
            "host" -> return host!!.let { mapOf("endpoint" to it.endpoint, "pin" to it.pin, "hostId" to it.hostId).getValue(path[1]) }
            "edge" -> return mapOf("url" to edge!!.url).getValue(path[1])
            "release" -> return release!!.let { mapOf("url" to it.url, "size" to it.size.toString(), "sha256" to it.sha256).getValue(path[1]) }
            "cb" -> callbacks.getValue(path[1]).await(1).last().firstOrNull()
            else -> throw IllegalArgumentException("unknown reference " + path[0])
        }
        return path.drop(2).fold(root) { at, key -> (if (at is String) JSONObject(at) else at as JSONObject).get(key) }.toString()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("example.calls", args.firstOrNull() ?: "example/calls.txt")
            val result = JUnitCore.runClasses(Example::class.java)
            result.failures.forEach { println("example failed: ${it.trace}") }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
