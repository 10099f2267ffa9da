/*
 * Reacts to ExoPlayer events through Compose state it shares with the caller. It clears the
 * reconnecting flag and retry count once playback is ready, and it sets the flag when playback
 * ends or fails. Buffering and ready states are forwarded to PlaybackReporter, and errors that
 * cannot be recovered are reported with format and buffer details.
 */
package com.melvenia.app.ui.channels

import android.content.Context
import android.util.Log
import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.p2p.PlaybackReporter

internal class PlayerListener(
    private val player: ExoPlayer,
    private val context: Context,
    private val statusText: State<String>,
    private val retryCount: MutableIntState,
    private val reconnecting: MutableState<Boolean>,
    private val view: View,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                PlaybackReporter.onPlayerPaused()
            }

            Player.STATE_READY -> {
                // Ya hay fotogramas: se quita la marca de fallo y se reinician los reintentos.
                reconnecting.value = false
                retryCount.intValue = 0
                PlaybackReporter.onPlayerResumed()
                // En directo se anota el retraso respecto al borde.
                if (player.isCurrentMediaItemLive) {
                    // Without a live offset, the lag falls back to duration minus position. For
                    // example, a duration of 120000 ms and a position of 110000 ms give 10000 ms,
                    // logged as 10s.
                    val vivo = player.currentLiveOffset.takeIf { it != androidx.media3.common.C.TIME_UNSET }
                        ?: (player.duration - player.currentPosition)
                    // Integer division truncates to whole seconds, and a zero or negative lag is
                    // not logged.
                    if (vivo > 0) Log.i("Player", "Listo, retraso sobre el directo: ${vivo / 1000}s")
                }

            }

            Player.STATE_ENDED -> {
                // Ended playback is treated like a failure: the flag is set, but nothing is
                // reported.
                reconnecting.value = true
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // La pantalla queda encendida solo mientras se reproduce.
        view.keepScreenOn = isPlaying
    }

    override fun onPlayerError(error: PlaybackException) {
        // Behind-live-window errors are recovered in place, so they are neither reported nor mark
        // the stream as reconnecting.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // Fuera de la ventana del directo: se salta al borde vivo
            // (seekToDefaultPosition) y se prepara de nuevo.
            Log.i("Player", "Fuera de la ventana del directo: volviendo al borde")
            player.seekToDefaultPosition()
            player.prepare()
        } else {
            Log.w("Player", "Error de reproducción: ${error.errorCodeName}", error)
            // Walks the cause chain from the error's cause, at most three levels deep, joined as
            // "A: msg <- B: msg". An error with no cause yields an empty string.
            val causa = generateSequence(error.cause, extractCause).take(3).joinToString(" <- ", transform = ::describe)
            PlaybackReporter.reportFailure(
                context,
                tipo = "error_reproductor",
                canal = statusText.value,
                detalle = error.message ?: error.errorCodeName,
                extra = mapOf(
                    "error" to error.errorCodeName,
                    "causa" to causa,
                    "video" to player.videoFormat?.let { "${it.sampleMimeType} ${it.width}x${it.height}" },
                    "audio" to player.audioFormat?.sampleMimeType,
                    "buferReproductorMs" to player.totalBufferedDuration,
                    "reintento" to retryCount.intValue,
                ),
            )
            reconnecting.value = true
        }
    }
}
