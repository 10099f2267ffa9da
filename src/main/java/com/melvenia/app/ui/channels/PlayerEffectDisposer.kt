/*
 * Undoes a player effect when Compose disposes it: clears the view's keep-screen-on flag and
 * detaches the listener from the player.
 */
package com.melvenia.app.ui.channels

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerEffectDisposer(
    private val view: View,
    private val player: ExoPlayer,
    private val listener: PlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
        player.removeListener(listener)
    }
}
