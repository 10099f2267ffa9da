/*
 * The live-channel screen: a category column (with counts), a searchable channel column with a
 * favourite star per channel, and a player that shows the channel ChannelsViewModel is playing,
 * either as a preview beside the lists or full screen. The ExoPlayer lives as long as the screen,
 * with the buffer PlaybackReporter asks for; PlayerListener watches it and, after a failure, the
 * stream is opened again a few seconds later, alternating with the .ts address when the view model
 * gives one. A FreezeMonitor watches each channel's picture; on a freeze the view model reloads
 * it. With the native renderer setting the platform player (VideoNativo) plays instead. Back
 * leaves full screen first, then the screen.
 */
package com.melvenia.app.ui.channels

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.p2p.FreezeMonitor
import app.p2p.PlaybackReporter
import app.ui.modifiers.focoInicial
import app.ui.modifiers.resaltarFoco
import app.ui.theme.AppColors
import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.model.P2P_CATEGORY
import kotlinx.coroutines.delay

/** Espera antes de volver a abrir un canal que falló. */
private const val ESPERA_REINTENTO_MS = 3_000L

/**
 * Compose reads `AppSettings.playerRendererChannels` again on each recomposition. The player
 * below, though, is remembered only once, so the first composition alone decides whether an
 * ExoPlayer exists for the rest of the screen's life.
 */
@Composable
fun ChannelsScreen(
    onBack: () -> Unit,
    viewModel: ChannelsViewModel = viewModel(),
) {
    // Collection stops while the lifecycle is below STARTED, so a backgrounded screen gets no
    // state updates until it returns.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val view = LocalView.current
    val nativo = AppSettings.playerRendererChannels == AppSettings.RENDERER_NATIVE

    // Un solo ExoPlayer para toda la pantalla (preview y pantalla completa), con el búfer que pide el P2P.
    val player = remember {
        // The minimum and maximum buffer come from PlaybackReporter as Longs and are narrowed to
        // Int. The two start-playback thresholds keep ExoPlayer's defaults.
        if (nativo) null else ExoPlayer.Builder(context).setLoadControl(
            DefaultLoadControl.Builder().setBufferDurationsMs(
                PlaybackReporter.minBufferMs().toInt(), PlaybackReporter.maxBufferMs().toInt(),
                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS,
            ).build()
        ).build()
    }
    // `remember` has no key here, so the player never changes and is released only when the screen
    // leaves composition; with the native renderer it is null and nothing is released.
    DisposableEffect(player) { onDispose { player?.release() } }

    // These three holders are shared with PlayerListener: the retry effect below reads
    // `reconnecting` and increments `retryCount`, and the status line shows `statusText`.
    val statusText = remember { mutableStateOf("") }
    val retryCount = remember { mutableIntStateOf(0) }
    val reconnecting = remember { mutableStateOf(false) }
    // With the native renderer there is no listener, no freeze monitor and no reopen loop;
    // VideoNativo plays the URL on its own.
    if (player != null) {
        // `onPlayerStarted` runs once per player. The effect must end with a
        // DisposableEffectResult, and PlayerEffectDisposer is built from the view, player and
        // listener to serve as that result.
        DisposableEffect(player) {
            val listener = PlayerListener(player, context, statusText, retryCount, reconnecting, view)
            player.addListener(listener)
            PlaybackReporter.onPlayerStarted()
            PlayerEffectDisposer(view, player, listener)
        }
        // Vigila que la imagen avance mientras suena el canal; se para al cambiar de canal o al salir.
        DisposableEffect(player, state.playingUrl) {
            // Keyed on `playingUrl`, each channel gets a fresh monitor that reports to
            // `viewModel::onFrozenImage`, and the previous one is stopped in `onDispose`.
            val monitor = FreezeMonitor(MedidasExo(player), viewModel::onFrozenImage)
            // With no channel the monitor is created but never started; `stop` still runs on
            // dispose. The flag tells it whether the URL is the local proxy.
            if (state.playingUrl.isNotEmpty()) monitor.start(PlaybackReporter.isLocalProxy(state.playingUrl))
            onDispose { monitor.stop() }
        }
    }

    // Intentos de apertura del canal actual; vuelve a 0 con cada canal nuevo.
    var intento by remember(state.playingUrl) { mutableIntStateOf(0) }
    // When `reconnecting` turns true this waits 3 s and then bumps both counters. Bumping
    // `intento` restarts the load effect below, and clearing the flag restarts this effect, which
    // then does nothing. If the flag is cleared elsewhere during the wait, the effect is cancelled
    // and no reopen happens.
    LaunchedEffect(reconnecting.value) {
        if (reconnecting.value) {
            delay(ESPERA_REINTENTO_MS)
            // `retryCount` is remembered without a key, so it keeps counting across channels,
            // while `intento` starts again at 0 for each new URL.
            retryCount.intValue++
            intento++
            reconnecting.value = false
        }
    }
    // The stream reloads when the channel changes, when a reopen attempt is due, or when the view
    // model bumps `recargas`. Each of these re-runs setMediaItem/prepare from scratch.
    LaunchedEffect(player, state.playingUrl, intento, state.recargas) {
        // Nothing loads for the native renderer or before a channel is chosen.
        if (player == null || state.playingUrl.isEmpty()) return@LaunchedEffect
        // Los intentos impares usan la alternativa .ts, si la hay.
        val usarTs = intento % 2 == 1 && state.playingTsUrl.isNotEmpty()
        // Worked example: attempt 0 shows "abriendo " plus the channel name; after three failures
        // attempt 3 shows "reintento 3".
        statusText.value = if (intento == 0) "abriendo ${state.playingChannel?.name.orEmpty()}" else "reintento $intento"
        // Worked example with a .ts address: attempts 0 and 2 open the M3U8 URL, and 1 and 3 open
        // the .ts one. With an empty `playingTsUrl`, every attempt opens the M3U8. The HLS MIME
        // type is set explicitly, so the URL does not need to end in .m3u8 to be parsed as HLS;
        // the .ts item gets no MIME type and ExoPlayer infers it.
        val item = if (usarTs) MediaItem.fromUri(state.playingTsUrl)
        else MediaItem.Builder().setUri(state.playingUrl).setMimeType(MimeTypes.APPLICATION_M3U8).build()
        // setMediaItem replaces whatever was playing, so switching channels needs no explicit
        // stop.
        player.setMediaItem(item)
        player.prepare()
        // Playback begins as soon as prepare has buffered enough.
        player.playWhenReady = true
    }

    // The handler is always enabled, so the system back never goes past this screen without
    // running one of these two branches.
    BackHandler { if (state.isFullscreen) viewModel.toggleFullscreen() else onBack() }

    // In full screen only the player is composed. A new PlayerView is attached to the same
    // ExoPlayer, so playback continues across the switch.
    if (state.isFullscreen) {
        // A tap anywhere on the black area leaves full screen through the same action as the
        // preview's button.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable(onClick = toggleFullscreenAction(viewModel))
        ) {
            // ChannelPlayer's onRelease detaches the player from the old PlayerView, so only one
            // view renders it at a time.
            ChannelPlayer(player, state.playingUrl, nativo, Modifier.fillMaxSize())
            if (reconnecting.value) {
                // Full screen shows only the reconnect warning; `statusText` appears only in the
                // list layout.
                Text("Reconectando…", color = AppColors.warning(), modifier = Modifier.align(Alignment.TopCenter).padding(16.dp))
            }
        }
        // The early return keeps the list layout out of composition while in full screen.
        return
    }

    // The three panes share the row with weights 0.25, 0.4 and 0.35, which add up to the full
    // width.
    Column(
        Modifier
            .fillMaxSize()
            .background(AppColors.backgroundColor())
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás", tint = AppColors.iconTintColor())
            }
            Text("Canales", color = AppColors.titleColor(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // ── Categorías ──
            LazyColumn(Modifier.weight(0.25f)) {
                // LazyColumn keys must be unique, so two categories with the same `categoryId`
                // would throw at runtime.
                itemsIndexed(state.categories, key = { _, c -> c.categoryId }) { _, cat ->
                    val elegida = cat.categoryId == state.selectedCategory?.categoryId
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(if (elegida) AppColors.surfaceRaised() else Color.Transparent, RoundedCornerShape(8.dp))
                            .resaltarFoco()
                            .clickable {
                                // Every tap on the P2P category, even one already selected, also
                                // asks the view model to refresh the P2P channels.
                                viewModel.selectCategory(cat)
                                if (cat.categoryId == P2P_CATEGORY.categoryId) viewModel.refreshP2PChannels()
                            }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(cat.categoryName, color = AppColors.textPrimary(), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        // A category missing from `categoryCounts` shows 0.
                        Text("${state.categoryCounts[cat.categoryId] ?: 0}", color = AppColors.textDim(), fontSize = 12.sp)
                    }
                }
            }

            // ── Canales ──
            Column(Modifier.weight(0.4f)) {
                OutlinedTextField(
                    value = state.searchQuery,
                    onValueChange = viewModel::onSearchChange,
                    label = { Text("Buscar canal") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The peer count, or the searching message while loading, appears only under the
                // P2P category.
                if (state.selectedCategory?.categoryId == P2P_CATEGORY.categoryId) {
                    Text(
                        if (state.isLoadingP2P) "Buscando canales P2P…" else "${state.p2pPeerCount} pares conectados",
                        color = AppColors.statusColor(), fontSize = 12.sp, modifier = Modifier.padding(vertical = 4.dp)
                    )
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    // The index is used only to give the first row `focoInicial`; keys are
                    // `streamId`, so duplicates would throw here as well.
                    itemsIndexed(state.channels, key = { _, c -> c.streamId }) { i, canal ->
                        val sonando = canal.streamId == state.playingChannel?.streamId
                        val favorito = canal.streamId in state.favoriteIds
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .background(if (sonando) AppColors.surfaceRaised() else Color.Transparent, RoundedCornerShape(8.dp))
                                .padding(start = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Only the name is clickable. The star beside it stays a separate
                            // focus target, so favouriting a channel does not also start it.
                            Text(
                                canal.name,
                                color = if (sonando) AppColors.accentSoft() else AppColors.textPrimary(),
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier
                                    .weight(1f)
                                    .resaltarFoco()
                                    .then(if (i == 0) Modifier.focoInicial() else Modifier)
                                    .clickable { viewModel.selectChannel(canal) }
                                    .padding(vertical = 10.dp)
                            )
                            // Toggling a favourite here does not change the playing channel.
                            IconButton(onClick = { viewModel.toggleFavorite(canal) }, modifier = Modifier.resaltarFoco()) {
                                Icon(
                                    if (favorito) Icons.Filled.Star else Icons.Filled.StarBorder,
                                    if (favorito) "Quitar de favoritos" else "Añadir a favoritos",
                                    tint = if (favorito) AppColors.reminder() else AppColors.iconTintColor()
                                )
                            }
                        }
                    }
                }
            }

            // ── Reproductor ──
            Column(Modifier.weight(0.35f)) {
                // The preview keeps a fixed 16:9 box, and the black background shows until the
                // first frame or when there is no channel.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .background(Color.Black)
                        .resaltarFoco()
                        .clickable(onClick = toggleFullscreenAction(viewModel))
                ) {
                    ChannelPlayer(player, state.playingUrl, nativo, Modifier.fillMaxSize())
                }
                Spacer(Modifier.height(8.dp))
                Text(state.playingChannel?.name ?: "Elige un canal", color = AppColors.titleColor(), fontWeight = FontWeight.SemiBold)
                // The reconnect message takes precedence over PlayerListener's status text.
                Text(
                    if (reconnecting.value) "Reconectando…" else statusText.value,
                    color = AppColors.statusColor(), fontSize = 12.sp
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = toggleFullscreenAction(viewModel), modifier = Modifier.resaltarFoco()) {
                        Icon(Icons.Filled.Fullscreen, "Pantalla completa", tint = AppColors.iconTintColor())
                    }
                    Spacer(Modifier.width(4.dp))
                    // The favourite button under the player appears only while a channel is
                    // playing.
                    state.playingChannel?.let { canal ->
                        val favorito = canal.streamId in state.favoriteIds
                        IconButton(onClick = { viewModel.toggleFavorite(canal) }, modifier = Modifier.resaltarFoco()) {
                            Icon(
                                if (favorito) Icons.Filled.Star else Icons.Filled.StarBorder,
                                if (favorito) "Quitar de favoritos" else "Añadir a favoritos",
                                tint = if (favorito) AppColors.reminder() else AppColors.iconTintColor()
                            )
                        }
                    }
                }
            }
        }
    }
}

/** La vista del reproductor: ExoPlayer en un PlayerView o, con el ajuste nativo, [VideoNativo]. */
@Composable
private fun ChannelPlayer(player: ExoPlayer?, url: String, nativo: Boolean, modifier: Modifier) {
    // Also reached when `player` is null even though `nativo` is now false, because the player was
    // built only once. With an empty URL nothing is drawn and the caller's black box shows
    // through.
    if (nativo || player == null) {
        if (url.isNotEmpty()) VideoNativo(url, modifier)
        return
    }
    // The factory runs once per AndroidView and attaches the player to it. onRelease clears that
    // link so a discarded view keeps no reference to the shared player.
    AndroidView(
        factory = { ctx -> PlayerView(ctx).apply { useController = false; this.player = player } },
        onRelease = { it.player = null },
        modifier = modifier,
    )
}

/** Lo que el detector de imagen congelada lee del reproductor; -1 fotogramas mientras no hay video. */
private class MedidasExo(private val player: ExoPlayer) : FreezeMonitor.PlaybackSource {
    override val isPlaying get() = player.isPlaying
    /**
     * This is ExoPlayer's buffered duration ahead of the playback position, in milliseconds.
     */
    override val bufferLevel get() = player.totalBufferedDuration
    /**
     * ensureUpdated syncs counters that the playback thread writes. `renderedOutputBufferCount` is
     * the number of frames actually rendered, and the counters stay null until a video decoder is
     * enabled.
     */
    override val frameCount get() = player.videoDecoderCounters?.run { ensureUpdated(); renderedOutputBufferCount.toLong() } ?: -1L
    /**
     * This is the playback position in milliseconds within the current window.
     */
    override val positionMs get() = player.currentPosition
}
