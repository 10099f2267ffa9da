/*
 * Probes a URL on a coroutine every 4 s, times each successful GET and feeds the latency to
 * addSample, which turns it into a quality factor. addSample keeps two windows: timestamped
 * samples from the last 10 minutes, whose minimum becomes the base delay, and the last three
 * latencies, whose middle value becomes the median. The factor falls when the median rises well
 * above the base and climbs back slowly when it stays close. stop cancels the probe job and then
 * calls reset; reset alone clears the windows and leaves probing running. addSample and reset are
 * synchronized so the probe coroutine and outside callers never change the deques at the same
 * time.
 */
package app.p2p

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Estimates bandwidth pressure from periodic latency probes.
 *
 * Maintains a rolling window of probe results and derives:
 * - A quality factor (0.25–1.0)
 * - Median latency of the last 3 samples
 * - Base delay: the lowest latency seen in the last 10 minutes
 */
class BandwidthEstimator {

    /** Delay between probes. */
    private val probeIntervalMs = 4_000L

    // ── Public state ────────────────────────────────────────────────────────

    /** Quality factor. 1.0 = full, 0.25 = minimal. */
    @Volatile var qualityFactor = 1.0
        private set

    /** Median latency (ms) across the last 3 samples. */
    @Volatile var medianDelay = 0L
        private set

    /** Lowest latency (ms) of the last 10 minutes. */
    @Volatile private var baseDelay = 0L

    /** Running probe job — cancelled on [stop]. */
    private var probeJob: Job? = null

    // ── Rolling window ──────────────────────────────────────────────────────

    private val latencySamples = ArrayDeque<Long>()
    private val timedSamples = ArrayDeque<Pair<Long, Long>>()  // (timestampMs, latencyMs)

    /**
     * Record a new probe sample and recompute median delay and quality factor.
     * Returns the updated quality factor.
     */
    @Synchronized
    fun addSample(timestampMs: Long, latencyMs: Long): Double {
        timedSamples.addLast(timestampMs to latencyMs)
        // Retain only the last 10 minutes of timestamped samples for base delay
        val baseCutoff = timestampMs - 600_000L
        // Cannot empty the deque, because the sample just added has timestampMs, which is always
        // above the cutoff.
        while (timedSamples.first().first < baseCutoff) timedSamples.removeFirst()

        baseDelay = timedSamples.minOf { it.second }

        latencySamples.addLast(latencyMs)
        // Capping at MAX_SIZE keeps at most three values, so sorted()[size / 2] picks the middle
        // one, or the larger of two while only two exist.
        if (latencySamples.size > MAX_SIZE) latencySamples.removeFirst()

        // Median of the last 3 samples
        medianDelay = latencySamples.sorted()[latencySamples.size / 2]

        // Until three samples exist the median is still updated, but the factor stays unchanged.
        if (latencySamples.size < MAX_SIZE) return qualityFactor

        // Back off when latency rises above the base delay, recover slowly when it is close to it
        qualityFactor = when {
            // The thresholds work out to 100 ms and 40 ms. Example: base 50, median 200 gives a
            // gap of 150, so the factor goes 1.0, 0.7, 0.49, 0.343, then holds at the 0.25 floor.
            medianDelay - baseDelay > probeIntervalMs * 0.025 -> maxOf(0.25, qualityFactor * 0.7)
            // A gap under 40 ms adds 0.05, so climbing from 0.25 back to 1.0 takes 15 samples,
            // about a minute at one probe per 4 s.
            medianDelay - baseDelay < probeIntervalMs * 0.01 -> minOf(1.0, qualityFactor + 0.05)
            else -> qualityFactor
        }
        return qualityFactor
    }

    // ── Lifecycle ───────────────────────────────────────────────────────────

    /**
     * Start periodic latency probes via a dedicated coroutine.
     */
    fun start(
        scope: CoroutineScope,
        http: OkHttpClient,
        url: () -> String,
        activo: () -> Boolean,
    ) {
        // Guards against a second loop while one is active.
        if (probeJob?.isActive == true) return
        probeJob = scope.launch {
            while (isActive) {
                // The delay comes before the probe, so the first sample arrives about 4 s after
                // start.
                delay(probeIntervalMs)
                if (activo()) {
                    val t0 = System.nanoTime()
                    // Failed calls, thrown exceptions and non-success responses all yield false
                    // and add no sample.
                    val ok = runCatching {
                        http.newCall(Request.Builder().url(url()).get().build())
                            .execute().use { it.isSuccessful }
                    }.getOrDefault(false)
                    if (ok) {
                        // The duration uses the monotonic nanoTime, while the window timestamp
                        // uses wall-clock time.
                        val latencyMs = (System.nanoTime() - t0) / 1_000_000
                        addSample(System.currentTimeMillis(), latencyMs)
                    }
                }
            }
        }
    }

    /** Stop periodic probes and reset state. */
    fun stop() {
        probeJob?.cancel()
        probeJob = null
        reset()
    }

    /** Reset all state without stopping the probe job. */
    @Synchronized
    fun reset() {
        qualityFactor = 1.0
        medianDelay = 0L
        baseDelay = 0L
        latencySamples.clear()
        timedSamples.clear()
    }

    // ── Internals ───────────────────────────────────────────────────────────

    companion object {
        private const val MAX_SIZE = 3
    }
}
