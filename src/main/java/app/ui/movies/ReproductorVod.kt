/*
 * Full-screen player for a movie or an episode: ExoPlayer with its controls, or the platform player
 * when the renderer setting given is AppSettings.RENDERER_NATIVE. Back closes it.
 */
package app.ui.movies

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.melvenia.app.data.AppSettings
import com.melvenia.app.ui.channels.VideoNativo

/** Reproduce [url] a pantalla completa; [onClose] al pulsar atrás. */
@Composable
fun ReproductorVod(url: String, renderer: String, onClose: () -> Unit) {
    BackHandler(onBack = onClose)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (renderer == AppSettings.RENDERER_NATIVE) {
            VideoNativo(url, Modifier.fillMaxSize())
            return@Box
        }
        val context = LocalContext.current
        val player = remember(url) {
            ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.fromUri(url))
                prepare()
                playWhenReady = true
            }
        }
        DisposableEffect(player) { onDispose { player.release() } }
        AndroidView(
            factory = { ctx -> PlayerView(ctx).apply { this.player = player; keepScreenOn = true } },
            update = { it.player = player },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
