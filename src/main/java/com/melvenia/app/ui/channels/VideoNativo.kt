/*
 * The platform player (VideoView over MediaPlayer), used instead of ExoPlayer when the renderer
 * setting of a content type is AppSettings.RENDERER_NATIVE. A new URL builds a new view.
 */
package com.melvenia.app.ui.channels

import android.net.Uri
import android.widget.VideoView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** Reproduce [url] con el reproductor nativo; arranca en cuanto está preparado. */
@Composable
fun VideoNativo(url: String, modifier: Modifier = Modifier) {
    key(url) {
        AndroidView(
            factory = { ctx ->
                VideoView(ctx).apply {
                    setOnPreparedListener { it.start() }
                    setVideoURI(Uri.parse(url))
                    keepScreenOn = true
                }
            },
            onRelease = { it.stopPlayback() },
            modifier = modifier,
        )
    }
}
