/*
 * Live channels through the local HLS proxy with segments passed over the mesh: a seed started by
 * its service serves a channel that a viewer plays, and stopping the service stops the seed.
 */
package app.p2p

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.RuntimeEnvironment
import com.melvenia.app.data.p2p.SeedManager
import com.melvenia.app.data.p2p.SemillaService
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * A single test runs both the seed service and the viewer in this process, so everything it checks
 * is read from shared singletons such as SeedManager, P2PManager and PlaybackReporter.
 */
@RunWith(RobolectricTestRunner::class)
class P2PTest {
    /**
     * The !! makes the test fail at construction when the "app.servidor" property is missing.
     * Every direct address, and the playlist address given to the proxy, is built from it.
     */
    private val base = System.getProperty("app.servidor")!!
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun get(url: String): Pair<Int, ByteArray> = (URL(url).openConnection() as HttpURLConnection).run {
        readTimeout = 30_000
        responseCode to (if (responseCode == 200) inputStream.readBytes() else ByteArray(0))
    }

    /**
     * Checks the condition every 250 ms and returns false at the deadline instead of throwing, so
     * each caller's assertTrue message names what never happened. For example, waitFor(20) checks
     * about 80 times.
     */
    private fun waitFor(seconds: Int, condition: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < until) {
            if (condition()) return true
            Thread.sleep(250)
        }
        return false
    }

    @Test
    fun seedServesTheChannelAViewerPlaysThroughTheProxy() {
        // The seed serves only on a fast network: this device is on Wi-Fi.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The Wi-Fi capabilities are attached to the active network before the service starts,
        // because the seed only serves on a fast network.
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        SemillaService.startWithCredentials(app, "semilla", "semilla123")
        val service = Robolectric.buildService(SemillaService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        assertTrue("la semilla no entró al tracker", waitFor(20) { SeedManager.isRunning })

        PlaybackReporter.login(app, "demo", "demo123")
        assertTrue(waitFor(20) { P2PManager.isReady() })
        val proxied = PlaybackReporter.rewriteUrl("$base/live/demo/demo123/203.m3u8")
        assertTrue(PlaybackReporter.isLocalProxy(proxied))

        var lista = ""
        // Each poll fetches the playlist again and keeps the last body in lista. The poll ends
        // only when the proxied playlist points its segments at the proxy's "/seg?" addresses.
        assertTrue("sin lista por el proxy", waitFor(60) {
            val (code, body) = get(proxied)
            lista = String(body)
            code == 200 && lista.contains("/seg?")
        })
        assertTrue("sin canal WebRTC con la semilla", waitFor(20) { P2PManager.status.value.webrtcPeers > 0 })
        // The segment number is taken as everything after the first "n=". For example, a line
        // ending "n=42" is compared with the direct file seg_42.ts.
        val segmentUrl = lista.lines().last { it.contains("/seg?") }
        val (code, bytes) = get(segmentUrl)
        assertEquals(200, code)
        // The bytes must match exactly, whether the proxy got the segment from the seed or from
        // the server.
        assertArrayEquals(get("$base/live/demo/demo123/203/seg_${segmentUrl.substringAfter("n=")}.ts").second, bytes)
        assertTrue(P2PManager.stats.fromSeed > 0)
        assertEquals("P2P · 1", PlaybackReporter.getStatusText())

        PlaybackReporter.logout()
        service.destroy()
        // This is checked right after destroy with no wait, so stopping the service must stop the
        // seed before destroy returns.
        assertFalse(SeedManager.isRunning)
    }
}
