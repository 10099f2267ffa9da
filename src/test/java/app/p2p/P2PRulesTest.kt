/*
 * Rules the P2P path rests on: which part of a live list the proxy serves, how a peer's inventory
 * keeps up with a live channel, and how failure reports are limited before they reach the panel.
 */
package app.p2p

import android.app.Application
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the Application that PlaybackReporter needs in the reporting test.
 */
@RunWith(RobolectricTestRunner::class)
class P2PRulesTest {

    @Test
    fun proxyServesTheNewestRunOfPublishedSegmentsAndShiftsTheSequence() {
        val list = "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:500\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n" +
            (10..13).joinToString("") { "#EXTINF:4,\nseg_$it.ts\n" }
        // Worked example: segments 10–13 carry sequence numbers 500–503, and the predicate marks
        // 11 as unavailable. The newest unbroken run is therefore 12 and 13, which starts at index
        // 2, so the sequence becomes 500 + 2 = 502.
        val out = HlsProxy(8088).rewritePlaylist(list, "http://o/live/u/p", "http://o", "7", direct = false) { it != 11 }
        assertTrue(out.contains("#EXT-X-MEDIA-SEQUENCE:502"))
        assertEquals(listOf("n=12", "n=13"), out.lines().filter { it.contains("/seg?") }.map { it.substringAfter('&') })
        // With `direct` set, segment and key URIs are made absolute against the origin list's path
        // rather than routed through the proxy.
        val direct = HlsProxy(8088).rewritePlaylist(list, "http://o/live/u/p", "http://o", "7", direct = true) { false }
        assertTrue(direct.contains("http://o/live/u/p/seg_13.ts") && direct.contains("URI=\"http://o/live/u/p/k.key\""))
        // A master list's alternate audio is resolved against the origin, not left relative to the proxy.
        val master = "#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",URI=\"/a/i.m3u8\"\n#EXT-X-STREAM-INF:BANDWIDTH=1\nv.m3u8\n"
        assertTrue(HlsProxy(8088).rewritePlaylist(master, "http://o/live/u/p", "http://o", "7", direct = false) { false }
            .contains("URI=\"http://o/a/i.m3u8\""))
    }

    @Test
    fun peerInventoryKeepsTheNewestSegmentsOfALiveChannel() {
        var peer: RemotePeer? = null
        // Seventy consecutive sequences leave 60, namely 11 to 70, so the oldest ten are dropped.
        for (seq in 1..70) peer = PeerSegmentRecorder("a", 0L, seq).invoke("a", peer)
        assertEquals(60, peer!!.segments.size)
        assertTrue(70 in peer.segments && 10 !in peer.segments)
        var parts: RemotePeer? = null
        // Twenty-five sequences leave the 20 newest piece entries, keys 6 to 25.
        for (seq in 1..25) parts = PeerPieceRecorder("a", 0L, seq, 0).invoke("a", parts)
        assertEquals((6..25).toSet(), parts!!.pieces.keys)
    }

    @Test
    fun aFailureIsReportedOnceAndRepeatsAreHeldBack() {
        val app: Application = RuntimeEnvironment.getApplication()
        val reports = File(System.getProperty("java.io.tmpdir"), "stub-reportes.jsonl")
        // The nanoTime suffix keeps lines from earlier runs in the same temp file from being
        // counted.
        val canal = "prueba-${System.nanoTime()}"
        fun sent() = if (reports.exists()) reports.readLines().count { it.contains(canal) } else 0
        // The second call for the same channel comes straight after the first and must be held
        // back.
        PlaybackReporter.reportFailure(app, "reproductor", canal, "fallo en /live/demo/demo123/7.m3u8 y http://o/demo/demo123/7.ts")
        PlaybackReporter.reportFailure(app, "reproductor", canal, "otra vez")
        // The test polls for up to 10 s for the first line, then waits one more second so that a
        // late duplicate would still be caught.
        val until = System.currentTimeMillis() + 10_000
        while (sent() == 0 && System.currentTimeMillis() < until) Thread.sleep(200)
        Thread.sleep(1000)
        assertEquals(1, sent())
        // The `demo123` path segment from the detail must not survive into the stored line.
        assertTrue(!reports.readLines().first { it.contains(canal) }.contains("demo123"))
    }
}
