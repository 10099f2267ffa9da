/*
 * Runs the P2P side of playback as a singleton object whose suspend loops share its state: the
 * current channel, its mode, the stats counters, the hub socket and the measured upload speed.
 * measureUpload times two parallel uploads and publishes a new upload cap to the state flow.
 * keepChannelJoined retries the P2P join and can switch the channel to direct mode. reportStats
 * sends the counters to the hub every 30 s, and watchPlayback falls back or calls onStall when
 * playback stops moving. reset and reconnect both clear or reopen the hub connection through
 * connectSocket.
 */
package app.p2p

import android.util.Log
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.update
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Random
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

object P2PManager {

    // Uploads random data to the load balancer over two parallel requests and derives the upload speed.
    suspend fun measureUpload(peerId: String, network: String) = coroutineScope {
        try {
            val payload = ByteArray(3145728)
            Random().nextBytes(payload)
            // The p parameter is added only when probeSlot is zero or more.
            val url = lbBaseUrl + AppConfig.uploadTestPath + "?peer=" + peerId +
                (if (probeSlot >= 0) "&p=$probeSlot" else "")
            // Snapshot of the served-bytes counter, so bytes sent to peers during the test can be
            // added to the result.
            val servedBefore = uploadedBytes.get()
            val startNanos = System.nanoTime()
            // Atomic because both async requests may add to it at the same time.
            val sent = AtomicLong(0L)
            (1..2).map {
                async {
                    val request = Request.Builder()
                        .url(url)
                        .post(payload.toRequestBody("application/octet-stream".toMediaType()))
                        .build()
                    // use closes the response. A request counts only on a success status, and then
                    // it adds the full payload size.
                    httpClient.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            sent.addAndGet(payload.size.toLong())
                        }
                    }
                }
            }.awaitAll()

            // Wall time for both requests together, because they run in parallel.
            val seconds = (System.nanoTime() - startNanos) / 1E9
            // With no successful request, or zero elapsed time, the previous uploadMbps is kept.
            // Example: both succeed (6291456 bytes), 1000000 bytes go to peers in the meantime,
            // and 2 s pass: 7291456 × 8 / 2 / 1e6 ≈ 29.2 Mb/s.
            if (sent.get() > 0L && seconds > 0.0) {
                // Bytes served to peers during the test also count as upload.
                uploadMbps = (sent.get() + (uploadedBytes.get() - servedBefore).coerceAtLeast(0L)) * 8 / seconds / 1E6
                uploadMeasuredOn = network
                uploadMeasuredAt = System.currentTimeMillis()
                // The cap is published only after the new speed and the network it was measured on
                // are stored.
                stateFlow.update { it.copy(uploadCapMbps = computeUploadCap()) }
                Log.i(
                    "P2PManager",
                    String.format("Subida medida: %.1f Mb/s, se reparte hasta %.1f", uploadMbps, computeUploadCap())
                )
            }
        } catch (e: Exception) {
            Log.w("P2PManager", "No se pudo medir la subida: " + e.message)
        } finally {
            // Runs on success and on failure alike, so the flag never stays set after a
            // measurement ends.
            measuringUpload = false
        }
    }

    /**
     * Drops all peer and mesh state, zeroes the channel and peer count in the state flow, then
     * reopens the hub socket.
     */
    fun reset() {
        peerInfo.clear()
        engine?.reset()
        channelPeers.clear()
        stateFlow.update { it.copy(currentChannel = "", peersOnChannel = 0) }
        connectSocket(hubUrl, hubPath, true)
    }

    // Keeps trying to join the channel over P2P; falls back to direct when the LB gives no map.
    suspend fun keepChannelJoined(channel: String) = coroutineScope {
        var firstJoin = true
        // The loop ends as soon as the user switches to another channel.
        while (isActive && currentChannel == channel) {
            val token = permissionFor(channel)
            // With no token, joinP2P is not called and the attempt counts as a failure. Every join
            // after the first passes true as the third argument.
            val joined = token != null && joinP2P(channel, token, !firstJoin)
            // onFirstJoin runs only once per call, on the first successful join.
            if (joined && firstJoin) {
                onFirstJoin()
                firstJoin = false
            }
            // Counts consecutive failures; any success resets it to zero.
            noP2pAttempts = if (joined) 0 else noP2pAttempts + 1
            // Example: with lbOnly set, three failed attempts in a row (10 s apart) switch the
            // channel to direct on the third, and returning ends the loop.
            if (lbOnly && noP2pAttempts >= 3) {
                Log.w("P2PManager", "Canal $channel sin P2P y el LB no da el mapa: directo")
                setMode(channel, ChannelMode.DIRECTO)
                return@coroutineScope
            }
            // After a success, joinPacer sets the wait; after a failure, it is a fixed 10 s.
            delay(if (joined) joinPacer.nextIntervalMs() else 10000L)
        }
    }

    /**
     * Waits 20 s before reconnecting; nothing happens if no socket exists.
     */
    suspend fun reconnectLater() {
        delay(20000L)
        hubSocket?.connect()
    }

    // Sends usage statistics to the hub every 30 s while the current channel runs over P2P.
    suspend fun reportStats() = coroutineScope {
        // A cycle where the socket is disconnected or the channel is not in P2P mode is skipped,
        // not queued.
        while (isActive) {
            delay(30000L)
            val socket = hubSocket
            if (socket != null && socket.connected()) {
                if (currentChannel != null && channelModes[currentChannel] == ChannelMode.P2P) {
                    // The stats, the engine and a copy of the peer list are taken once, so every
                    // field in this report comes from the same references.
                    val counters = stats
                    val meshEngine = engine
                    val peers = channelPeers.toList()
                    val json = JSONObject()
                    json.put("tipo", "app")
                    json.put("version", version)
                    json.put("red", networkType())
                    json.put("comparte", if (isSharing()) 1 else 0)
                    json.put("subidaMbps", round1(uploadMbps))
                    json.put("topeMbps", round1(computeUploadCap()))
                    json.put("obtenidos", counters.obtained)
                    json.put("aTiempo", counters.onTime)
                    json.put("tarde", counters.late)
                    json.put("perdidos", counters.lost)
                    json.put("shaMal", counters.badSha)
                    json.put("deSemilla", counters.fromSeed)
                    json.put("deAyudante", counters.fromHelper)
                    json.put("deLb", counters.fromLb)
                    json.put("mbLb", round1(counters.lbBytes / 1E6))
                    json.put("rescNegados", counters.rescueDenied)
                    json.put("deOrigen", counters.fromOrigin)
                    json.put("mbOrigen", round1(counters.originBytes / 1E6))
                    json.put("origenMal", counters.originFailures)
                    json.put("origen", if (origin != null) 1 else 0)
                    val token = permissionFor(currentChannel)
                    // 1 only when a token exists and still passes isPermissionValid.
                    json.put("permiso", if (token != null && isPermissionValid(token)) 1 else 0)
                    json.put("permisoMal", counters.permissionFailures)
                    json.put("mbP2p", round1(counters.p2pBytes / 1E6))
                    json.put("mbTurn", round1(counters.turnBytes / 1E6))
                    json.put("servidos", counters.served)
                    json.put("mbServidos", round1(counters.servedBytes / 1E6))
                    json.put("factorSubida", round1(uploadLimiter.factor))
                    json.put("rttMs", uploadLimiter.rttMs)
                    json.put("peers", peers.size)
                    // A null engine makes this count zero.
                    json.put("peersTurn", peers.count { meshEngine?.connectionType(it) == "turn" })
                    json.put("peersMismoOperador", peers.count {
                        val info = peerInfo[it]
                        // Peers with no info entry are not counted.
                        info != null && info.operatorDistance <= 3
                    })
                    json.put("pedidos", counters.requests)
                    json.put("fallos", counters.failures)
                    // Integer average. Example: 4500 ms over 4 requests gives 1125. With zero
                    // requests, 0 is sent so there is no division by zero.
                    json.put("esperaMediaMs", if (counters.requests > 0) counters.totalWaitMs / counters.requests else 0L)
                    json.put("esperaMaxMs", counters.maxWaitMs)
                    json.put("primeraImagenMs", counters.firstImageMs)
                    json.put("cortes", counters.stalls)
                    // Whole seconds; the remainder is dropped.
                    json.put("sCortes", counters.stallMs / 1000)
                    json.put("fuente", if (isSource()) 1 else 0)
                    json.put("lbMs", lbLatencyMs())
                    json.put("lbMbps", round1(lbMbps))
                    json.put("soloLb", if (lbOnly) 1 else 0)
                    if (lbOnly) {
                        // Sent only in LB-only mode.
                        json.put("sinP2p", withoutP2p)
                    }
                    json.put("seguro", if (System.currentTimeMillis() < secureUntil) 1 else 0)
                    json.put("carreras", counters.races)
                    json.put("carrerasGan", counters.racesWon)
                    json.put("pausados", counters.paused)
                    json.put(
                        "bufer",
                        if (System.currentTimeMillis() - bufferReportedAt < 3000L) bufferMs / 1000 else -1L
                    )
                    json.put("caidas", round1(ConnectionWatcher.dropRate()))
                    socket.emit(AppConfig.statsEvent, json)
                }
            }
        }
    }

    fun reconnect() {
        connectSocket(hubUrl, hubPath, true)
    }

    // Checks every second that playback makes progress over P2P.
    suspend fun watchPlayback() = coroutineScope {
        while (isActive) {
            delay(1000L)
            val channel = currentChannel
            if (channel != null && !lbOnly && channelModes[channel] == ChannelMode.P2P) {
                val now = System.currentTimeMillis()
                val startedAt = playStartedAt
                // No first image 30 s after playback started triggers a fallback, and this check
                // takes priority over stall detection.
                if (stats.firstImageMs < 0L && startedAt > 0L && now - startedAt > 30000L) {
                    fallBack("sin imagen en 30 s")
                } else {
                    val lastSegment = lastSegmentAt
                    // The flag is set before onStall, so later ticks do not repeat the call while
                    // it stays set.
                    if (lastSegment > 0L && !stallHandled && now - lastSegment > 12000L) {
                        stallHandled = true
                        onStall(now)
                    }
                }
            }
        }
    }
}
