/*
 * Collects per-request stage timings from NetTrace into one bucket per op:route key and logs the
 * bucket means as a single line. completed is synchronized, so only one thread at a time updates
 * the shared bucket map. A key's first completion logs at once. Later completions accumulate until
 * one finishes ten or more seconds after the last line; that completion logs and starts a fresh
 * bucket.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.util.Log

/** Aggregates read timings per op and route; emits at most one summary line per key every ten seconds. */
object NetPerf {
    @JvmField
    @Volatile
    var sink: (String) -> Unit = { line ->
        try {
            Log.i("MoGentPerf", line)
        } catch (_: Throwable) {}
    }

    private val operations =
        setOf(
            "hello",
            "projects",
            "conversations",
            "messages",
            "attention",
            "pulse",
            "receipt",
            "usage",
            "detail",
            "describe",
        )
    private val buckets = HashMap<String, Bucket>()

    private fun ms(
        from: Long,
        to: Long,
    ): Long = ((to - from) / 1_000_000L).coerceAtLeast(0L)

    @Synchronized
    fun completed(
        trace: NetTrace,
        byteCount: Int,
        receivedNs: Long,
        finishedNs: Long,
    ) {
        if (trace.op !in operations || trace.route !in setOf("lan", "remote")) return
        // A mark left at zero collapses its stage to zero. An unset requestNs makes connect 0. An
        // unset headersNs folds wait and body into a wait that ends at receivedNs.
        val requestStart = trace.requestNs.takeIf { it > 0L } ?: trace.startNs
        val sentNs = trace.sentNs.takeIf { it > 0L } ?: requestStart
        val waitNs = trace.headersNs.takeIf { it > 0L } ?: receivedNs
        val stages =
            longArrayOf(
                trace.routeMs.coerceAtLeast(0L),
                trace.queueMs.coerceAtLeast(0L),
                ms(trace.startNs, requestStart),
                ms(requestStart, sentNs),
                ms(sentNs, waitNs),
                ms(waitNs, receivedNs),
                ms(receivedNs, finishedNs),
            )
        // routeMs and queueMs are already milliseconds, and they are added on top of the wall time
        // from startNs to finishedNs.
        val total = ms(trace.startNs, finishedNs) + stages[0] + stages[1]
        val key = "${trace.op}:${trace.route}"
        val bucket = buckets.getOrPut(key) { Bucket() }
        bucket.count += 1L
        if (trace.reused) bucket.reused += 1L
        if (trace.attempt == "retry") bucket.retry += 1L
        bucket.bytes += byteCount.coerceAtLeast(0)
        bucket.total += total
        bucket.max = maxOf(bucket.max, total)
        stages.indices.forEach { index -> bucket.stages[index] += stages[index] }
        // Example: a line logs at 0 s. Completions at 4 s and 9 s only accumulate, and one at 11 s
        // logs n=3.
        if (bucket.emittedNs != null && finishedNs - bucket.emittedNs!! < 10_000_000_000L) return
        // These are integer means; count is at least 1 at this point.
        val mean = bucket.stages.map { it / bucket.count }
        val line =
            "read op=${trace.op} path=${trace.route} n=${bucket.count} reused=${bucket.reused} retry=${bucket.retry} bytes=${bucket.bytes} meanMs=${bucket.total / bucket.count} maxMs=${bucket.max} routeMs=${mean[0]} queueMs=${mean[1]} connectMs=${mean[2]} requestMs=${mean[3]} waitMs=${mean[4]} bodyMs=${mean[5]} decodeMs=${mean[6]}"
        buckets[key] = Bucket(finishedNs)
        try {
            sink(line)
        } catch (_: Throwable) {}
    }

    private class Bucket(
        var emittedNs: Long? = null,
    ) {
        var count: Long = 0L
        var reused: Long = 0L
        var retry: Long = 0L
        var bytes: Long = 0L
        var total: Long = 0L
        var max: Long = 0L
        val stages: LongArray = LongArray(7)
    }
}
