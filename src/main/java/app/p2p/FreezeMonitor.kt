/*
 * Runs checkFreeze every 500 ms on the main looper while running. checkFreeze tracks when the
 * frame count last changed and reports a freeze through alCongelarse once the stall and the
 * position advance pass their thresholds. When reporting is enabled, each tick also sends the
 * buffer level to P2PManager, and stop resets P2PManager. generation is bumped on each start,
 * so a restarted monitor never leaves two check loops posting.
 */
package app.p2p

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Monitors frame progress during playback and detects frozen picture.
 *
 * A freeze is reported when the frame counter has not advanced for at least
 * 6 s while the player reports playing, the position has advanced by at least
 * 4 s in that time, and at least 30 frames have been counted.
 */
class FreezeMonitor(
    private val medidas: PlaybackSource,
    private val alCongelarse: (Congelada) -> Unit,
) {

    /** Snapshot of a detected freeze; [veces] counts the freezes of the last 10 minutes. */
    data class Congelada(
        val veces: Int,
        val segundosQuieta: Int,
        val posicionS: Long,
    )

    interface PlaybackSource {
        val isPlaying: Boolean
        val bufferLevel: Long
        val frameCount: Long
        val positionMs: Long
    }

    /**
     * Uses the main looper, so checkTask and alCongelarse run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var running = false
    private var reportingEnabled = false
    /**
     * The last frame count; -1 means none has been seen yet.
     */
    private var lastFrameCount = -1L
    private var lastChangeElapsedMs = 0L   // monotonic clock — not affected by wall-clock adjustments
    private var lastChangePosition = 0L
    private val freezeTimestamps = ArrayDeque<Long>()  // monotonic ms — stale beyond 10 minutes
    private var generation = 0  // bumped on each start so an older check loop stops rescheduling

    /** Start monitoring. When [enableReporting] is true, also forwards values to P2PManager. Cancels any pending check first. */
    fun start(enableReporting: Boolean) {
        reportingEnabled = enableReporting
        lastFrameCount = -1L
        lastChangeElapsedMs = SystemClock.elapsedRealtime()
        lastChangePosition = 0L
        generation++
        running = true
        // Removing first means a restart leaves only one pending check.
        handler.removeCallbacks(checkTask)
        handler.postDelayed(checkTask, 500L)
    }

    /** Stop monitoring and clear pending callbacks. */
    fun stop(clearFreezeCount: Boolean = false) {
        running = false
        handler.removeCallbacks(checkTask)
        // P2PManager is only touched if this run enabled reporting.
        if (reportingEnabled) {
            P2PManager.reset()
        }
    }

    private val checkTask: Runnable = object : Runnable {
        override fun run() {
            if (!running) return
            // If start runs during checkFreeze, for example from alCongelarse, generation changes
            // and this run skips rescheduling, because start has already posted a fresh check.
            val expectedGeneration = generation
            // Swallows exceptions from the source or the callback, so one failure does not end the
            // loop.
            runCatching {
                checkFreeze()
            }
            if (running) {
                if (expectedGeneration == generation) {
                    handler.postDelayed(this, 500L)
                }
            }
        }
    }

    private fun checkFreeze() {
        val elapsedRealtime = SystemClock.elapsedRealtime()

        if (reportingEnabled) {
            // Sent on every tick, even while paused.
            P2PManager.bufferMs = medidas.bufferLevel
            P2PManager.bufferReportedAt = System.currentTimeMillis()
        }

        val position = medidas.positionMs
        val frames = medidas.frameCount

        // Not playing or no frames yet — reset the tracking state
        if (!medidas.isPlaying || frames < 0) {
            // While not playing, the timer and position are moved to now, so paused time never
            // counts as frozen time.
            lastChangeElapsedMs = elapsedRealtime
            lastChangePosition = position
            lastFrameCount = frames
            return
        }

        // Any change in the frame count restarts the stall timer.
        if (frames != lastFrameCount) {
            lastFrameCount = frames
            lastChangeElapsedMs = elapsedRealtime
            lastChangePosition = position
            return
        }

        // Do not report before 30 frames have been counted.
        if (frames < 30L) return

        // Frame counter hasn't advanced — check if the stall is long enough
        val quietMs = elapsedRealtime - lastChangeElapsedMs

        // Only report if the position advanced at least 4 s since the last change.
        val positionAdvance = position - lastChangePosition

        // Example: frames stop at t=10 s with position 20 s; at t=16.5 s the quiet time is 6500 ms
        // and position 25 s gives a 5000 ms advance, so a freeze is reported with segundosQuieta
        // 6. A stall where the position also stops never reports.
        if (quietMs >= 6000L && positionAdvance >= 4000L) {
            val freezeDurationSec = (quietMs / 1000L).toInt()
            // Reset the timer so we don't re-fire constantly
            lastChangeElapsedMs = elapsedRealtime
            // Another report needs a further 6 s of stall from this point.
            lastChangePosition = position
            // Added before pruning, so veces always counts the current freeze and is at least 1.
            freezeTimestamps.addLast(elapsedRealtime)
            // Prune freeze timestamps older than 10 minutes
            while (freezeTimestamps.isNotEmpty() && (elapsedRealtime - freezeTimestamps.first()) > 600_000L) {
                freezeTimestamps.removeFirst()
            }
            alCongelarse(
                Congelada(
                    veces = freezeTimestamps.size,
                    segundosQuieta = freezeDurationSec,
                    posicionS = position / 1000,
                )
            )
        }
    }
}
