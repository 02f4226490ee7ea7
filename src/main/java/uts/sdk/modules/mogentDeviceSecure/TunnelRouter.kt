/*
 * Picks a transport path, "lan" or "remote", by running caller-supplied probes that return an
 * empty string on success and a failure code otherwise. route() caches its choice together with
 * the network fingerprint it was made on, and drops the choice when the fingerprint changes. While
 * on remote, route() starts a rate-limited background LAN probe that flips the mode to lan when it
 * succeeds. failed() and invalidate() clear the cached choice so the next route() selects again.
 */
package uts.sdk.modules.mogentDeviceSecure

import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * 隧道链路选择：在 LAN 与 remote 之间挑选可用链路；处于 remote 时后台低频探测 LAN，恢复后切回。
 */
class TunnelRouter @JvmOverloads constructor(
    private val probeLan: () -> String,      // "" = LAN 真通
    private val probeTunnel: () -> String,   // "" = remote 真通
    private val onWifi: () -> Boolean = { TunnelNetwork.onWifi() },
    private val now: () -> Long = { System.currentTimeMillis() },
    // 默认使用共享探测线程池。
    private val executor: ExecutorService = POOL,
    private val headStartMs: Long = TunnelConfig.LAN_HEAD_START_MS,
    private val lanProbeEveryMs: Long = TunnelConfig.LAN_PROBE_EVERY_MS,
    // 只读标识，默认空串。
    val label: String = "",
    // 当前网络指纹；与选定链路时不同则重置已选链路。
    private val networkType: () -> String = { TunnelNetwork.networkType() },
    // 网络变化使已定链路失效时触发（默认无操作）。
    private val onReset: () -> Unit = {}
) {
    // 最近一次 LAN 探测耗时(ms)。无则 0。
    @Volatile var lanMs: Long = 0L; private set
    // Lets only one background LAN probe run at a time; it is cleared in the probe's finally
    // block.
    @Volatile private var lanProbing = false
    // Start time of the last background LAN probe, also stamped when remote is chosen, so the
    // first recheck waits a full interval.
    @Volatile private var lastLanProbe = 0L
    // 随网络变化被重置的次数。
    @Volatile var networkResets = 0; private set
    // 选定链路时的网络指纹。
    @Volatile var chosenOn: String = ""; private set
    // "lan" or "remote" once chosen; an empty string means route() must run select() again.
    @Volatile var mode: String = ""; private set
    // Last failure code, from failed() or from a failed tunnel probe in select().
    @Volatile var diag: String = ""; private set
    // 上次选中的链路（lan/remote/空串）。
    @Volatile var lastPath: String = ""; private set
    // LAN 探测结果码：成功记为 ok，未探测为空串。
    @Volatile var lanCode: String = ""; private set

    @Synchronized
    fun route(): String {
        // A throwing fingerprint source counts as "unknown", which still differs from any real
        // fingerprint it was chosen on.
        val fingerprint = runCatching { networkType() }.getOrDefault("unknown")
        if (chosenOn.isNotEmpty() && fingerprint != chosenOn) {
            mode = ""
            chosenOn = ""
            networkResets++
            runCatching { onReset() }          // 通知已定链路因网络变化失效
        }
        if (mode == "lan") return "lan"
        if (mode == "remote") {
            // The probe is asynchronous, so a LAN recovery only shows on a later route() call.
            probeLanLater()
            return "remote"
        }
        // If select() throws, mode stays empty and the next call retries from scratch.
        val chosen = try {
            select()
        } catch (e: Throwable) {
            NetDiag.note(
                "net_route chose=none lan=${lanCode.ifEmpty { "-" }} lanMs=$lanMs code=$diag",
            )
            throw e
        }
        NetDiag.note(
            "net_route chose=$chosen lan=${lanCode.ifEmpty { "-" }} lanMs=$lanMs " +
                "wifi=${onWifi()}",
        )
        mode = chosen
        chosenOn = fingerprint
        lastPath = chosen
        // Example: with lanProbeEveryMs 60000 and remote chosen at t=1000, the first background
        // probe can start at t>=61000.
        if (chosen == "remote") lastLanProbe = now()
        return chosen
    }

    /** 清除已选链路，下次 route() 重新选择。 */
    fun invalidate() { mode = "" }

    /** 记录失败码；该链路若仍在用则清除，下次 route() 重新选择。 */
    fun failed(path: String, code: String) {
        diag = code
        // A failure reported for the path not in use leaves the current choice alone.
        if (mode == path) mode = ""
    }

    /** remote 中后台低频探 LAN，复活则悄悄切回。 */
    private fun probeLanLater() {
        if (lanProbing || !onWifi() || now() - lastLanProbe < lanProbeEveryMs) return
        lanProbing = true
        lastLanProbe = now()
        executor.execute {
            try {
                // Mode is checked again here because failed() or a reset may have changed it while
                // the probe ran.
                if (timedLan() == "" && mode == "remote") {
                    mode = "lan"
                    lastPath = "lan"
                    NetDiag.note("net_route chose=lan lan=ok lanMs=$lanMs from=remote")
                }
            } finally {
                lanProbing = false
            }
        }
    }

    private fun timedLan(): String {
        val t = System.nanoTime()
        val lc = probeLan()
        // Elapsed nanoseconds are floored to milliseconds, e.g. 2_500_000 ns gives 2.
        lanMs = (System.nanoTime() - t) / 1_000_000
        lanCode = lc.ifEmpty { "ok" }
        return lc
    }

    private fun select(): String {
        // Off Wi-Fi, neither probe runs and remote is chosen outright.
        if (!onWifi()) return "remote"
        val lanFut = executor.submit(Callable { timedLan() })
        // LAN 在 headStartMs 内成功则直接选 LAN。
        val lanQuick = try { lanFut.get(headStartMs, TimeUnit.MILLISECONDS) } catch (e: TimeoutException) { null }
        // A LAN probe that fails quickly with a code also moves on to the race below.
        if (lanQuick == "") return "lan"
        // 否则并行探测隧道：LAN 先成功仍选 LAN；隧道与 LAN 都失败则抛出。
        val tunFut = executor.submit(Callable { probeTunnel() })
        // Polls both futures every 10 ms until one decides the outcome.
        while (true) {
            val lanResult = if (lanFut.isDone) lanFut.get() else null
            if (lanResult == "") {
                tunFut.cancel(true)
                return "lan"
            }
            if (tunFut.isDone) {
                val tunnelResult = tunFut.get()
                if (tunnelResult == "") {
                    // When both probes have succeeded, LAN is still preferred.
                    if (lanFut.isDone && lanFut.get() == "") return "lan"
                    return "remote"
                }
                // The error is thrown only once LAN has finished, which here means it failed;
                // while LAN is still running, the loop keeps waiting.
                if (lanResult != null) {
                    diag = tunnelResult
                    throw IOException("tunnel:$tunnelResult")
                }
            }
            Thread.sleep(10)
        }
    }

    // Daemon threads do not keep the JVM alive, and the cached pool adds a thread for each
    // concurrent probe.
    companion object {
        // 进程级共享探测线程池（守护线程）。
        val POOL: ExecutorService = Executors.newCachedThreadPool { r ->
            Thread(r, "mogent-tunnel-route").apply { isDaemon = true }
        }
    }
}
