/*
 * Drives the live-channel screen: it builds the category list and per-category channel lists from
 * the repository, narrows them by a search text, and starts playback of a chosen channel. All UI
 * data lives in one state flow that each public method and two background collectors update.
 * Favorites and recents come from preferences; when they change, the selected category's channels
 * and the counts are rebuilt. Optional navigation arguments describing a match add a
 * pseudo-category at the top of the list. A P2P session is opened at construction when a current
 * line exists and closed in onCleared.
 */
package com.melvenia.app.ui.channels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import app.p2p.FreezeMonitor
import app.p2p.PlaybackReporter
import com.melvenia.app.data.AppRepository
import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.model.ALL_LIVE_CATEGORY
import com.melvenia.app.data.model.Category
import com.melvenia.app.data.model.FAVORITES_CATEGORY
import com.melvenia.app.data.model.LiveStream
import com.melvenia.app.data.model.P2P_CATEGORY
import com.melvenia.app.data.model.RECENT_CATEGORY
import com.melvenia.app.data.preferences.PreferencesManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChannelsViewModel(
    application: Application,
    argumentos: SavedStateHandle,
) : AndroidViewModel(application) {

    /**
     * Keys read from the SavedStateHandle: ids are comma-separated integers, and names are joined
     * with SEPARADOR in the same order as the ids.
     */
    companion object {
        const val ARG_IDS = "ids"
        const val ARG_NOMBRES = "nombres"
        const val ARG_TITULO = "titulo"
        /** Separador de los nombres. */
        const val SEPARADOR = "\u001F"
        /**
         * Category id of the match pseudo-category; channelsForCategory and buildCategoryCounts
         * both key on it.
         */
        private const val PARTIDO_ID = "__partido__"
    }

    private val prefs = PreferencesManager(application)

    /** Canales del partido, en el orden recibido. Vacío si no se recibieron ids. */
    private val partidoIds: List<Int> =
        argumentos.get<String>(ARG_IDS)?.split(',')
            ?.mapNotNull { it.trim().toIntOrNull() }.orEmpty()
    /** Nombres recibidos (paralelos a [partidoIds]); pueden faltar. */
    private val partidoNombres: List<String> =
        argumentos.get<String>(ARG_NOMBRES)?.split(SEPARADOR).orEmpty()
    /** Categoría falsa "⚽ Partido" que se antepone; null si no hay canales del partido. */
    private val partidoCategoria: Category? =
        if (partidoIds.isEmpty()) null
        else Category(
            categoryId = PARTIDO_ID,
            categoryName = "⚽  " + (argumentos.get<String>(ARG_TITULO)
                ?.takeIf { it.isNotBlank() } ?: "Partido"),
            parentId = -1,
        )
    /** Si ya se ajustó la pantalla completa del arranque con partido. */
    private var partidoArrancado = false

    // Con partido, la reproducción arranca a pantalla completa
    private val _state = MutableStateFlow(ChannelsUiState(isFullscreen = partidoCategoria != null))
    val state: StateFlow<ChannelsUiState> = _state.asStateFlow()
    /**
     * Parental setting the current category list was built with, so the collector below reloads
     * only when an emitted value differs from it.
     */
    private var filtroAplicado = AppSettings.parentalEnabled

    init {
        // Iniciar sesión en el P2P con la línea actual.
        AppRepository.lineaActual()?.let { (url, key) ->
            PlaybackReporter.login(application, url, key)
        }

        viewModelScope.launch {
            // Either flow emitting re-runs this block; favorites become a set for lookups while
            // recents keep their list order.
            combine(prefs.favoritesFlow, prefs.recentsFlow) { favs, recents -> favs.toSet() to recents }
                .collectLatest { (favs, recents) ->
                    _state.update { s ->
                        val updated = if (s.selectedCategory != null)
                            // The channel list is rebuilt only once a category is selected, and
                            // the current search is applied again to the result.
                            applySearch(channelsForCategory(s.selectedCategory, favs, recents), s.searchQuery)
                        else s.channels
                        s.copy(
                            channels = updated,
                            favoriteIds = favs,
                            recentIds = recents,
                            categoryCounts = buildCategoryCounts(favs, recents)
                        )
                    }
                }
        }

        // Si cambia el parental, recargar las categorías.
        viewModelScope.launch {
            AppSettings.parentalActivo.collect { activo ->
                if (activo != filtroAplicado) {
                    filtroAplicado = activo
                    // The new value is stored before reloading, so a repeated emission of the same
                    // value does nothing.
                    loadCategories()
                }
            }
        }

        // Runs with whatever favorites and recents the state holds at this moment; the collector
        // corrects channels and counts later.
        loadCategories()
    }

    private fun applySearch(channels: List<LiveStream>, query: String): List<LiveStream> {
        if (query.isBlank()) return channels
        return channels.filter { it.name.contains(query, ignoreCase = true) }
    }

    /**
     * Counts only ids that are currently visible, e.g. favorites {1, 2, 9} with visible ids {1, 2,
     * 3} give 2.
     */
    private fun buildCategoryCounts(favIds: Set<Int>, recentIds: List<Int>): Map<String, Int> {
        val conteos = mutableMapOf<String, Int>()
        val todos = canalesVisibles()
        val ids = todos.map { it.streamId }.toHashSet()

        conteos[ALL_LIVE_CATEGORY.categoryId] = todos.size
        conteos[FAVORITES_CATEGORY.categoryId] = favIds.count { ids.contains(it) }
        conteos[RECENT_CATEGORY.categoryId] = recentIds.count { ids.contains(it) }
        conteos[P2P_CATEGORY.categoryId] = AppRepository.p2pActiveChannelIds.count { ids.contains(it) }
        // Pseudo-categoría del partido: sólo existe si se recibieron canales del partido.
        if (partidoCategoria != null) conteos[PARTIDO_ID] = canalesDelPartido().size

        // Channels without a category are grouped under an empty key, which is skipped, so they
        // count only toward the all-channels entry.
        todos.groupBy { it.categoryId ?: "" }
            .forEach { (catId, chList) -> if (catId.isNotEmpty()) conteos[catId] = chList.size }

        return conteos
    }

    private fun loadCategories() {
        val favIds = _state.value.favoriteIds
        val recentIds = _state.value.recentIds
        val counts = buildCategoryCounts(favIds, recentIds)

        val categorias = buildList {
            if (partidoCategoria != null) add(partidoCategoria)
            add(ALL_LIVE_CATEGORY)
            add(RECENT_CATEGORY)
            add(FAVORITES_CATEGORY)
            if (AppRepository.liveStreams.isNotEmpty()) add(P2P_CATEGORY)
            val nombrales = if (AppSettings.parentalEnabled) {
                AppRepository.liveCategories.filterNot {
                    AppSettings.esCategoriaDeAdultos(it.categoryName)
                }
            } else {
                AppRepository.liveCategories
            }
            // With a loaded catalog, a real category stays only if at least one visible channel
            // carries its id, so categories emptied by the parental filter disappear. With no
            // catalog, every category is kept.
            val filtradas = if (AppRepository.liveStreams.isNotEmpty()) {
                nombrales.filter { counts.containsKey(it.categoryId) }
            } else nombrales
            addAll(filtradas)
        }

        // If the match category exists but has no channels, the fallback branch skips it as it
        // skips recents and favorites.
        val defaultCat = when {
            partidoCategoria != null && canalesDelPartido().isNotEmpty() -> partidoCategoria
            recentIds.isNotEmpty()                                       -> RECENT_CATEGORY
            else                                                         -> categorias.firstOrNull {
                it.categoryId != RECENT_CATEGORY.categoryId && it.categoryId != FAVORITES_CATEGORY.categoryId &&
                    it.categoryId != PARTIDO_ID
            } ?: categorias.firstOrNull()
        }
        // The search being typed still applies to the reloaded list.
        val channels = applySearch(channelsForCategory(defaultCat, favIds, recentIds), _state.value.searchQuery)

        _state.update { it.copy(categories = categorias, channels = channels, selectedCategory = defaultCat, categoryCounts = counts) }

        // Arrancar reproducción con el primer canal si el usuario no eligió ninguno todavía.
        // No recargar si el usuario ya seleccionó un canal manualmente.
        if (_state.value.playingChannel != null) return
        // Only reached when nothing is playing yet, so a reload triggered by the parental
        // collector does not interrupt playback.
        channels.firstOrNull()?.let { first -> selectChannel(first) }

        // Con partido, la primera vez: si la categoría inicial no es la del partido,
        // salir de pantalla completa.
        if (partidoCategoria != null && !partidoArrancado) {
            // The flag makes this adjustment happen once, on the first load that starts playback
            // with a match present.
            partidoArrancado = true
            if (defaultCat?.categoryId != PARTIDO_ID) {
                _state.update { it.copy(isFullscreen = false) }
            }
        }
    }

    /**
     * Canales del partido, en el orden recibido. Los visibles salen del catálogo; los que el
     * catálogo no tiene se muestran con el nombre recibido; los que están en el catálogo pero
     * no son visibles se omiten.
     */
    private fun canalesDelPartido(): List<LiveStream> {
        if (partidoIds.isEmpty()) return emptyList()
        val porId = canalesVisibles().associateBy { it.streamId }
        val enElCatalogo = AppRepository.liveStreams.map { it.streamId }.toHashSet()
        // Example: ids [5, 7, 9] where 5 is visible, 7 is hidden by the parental filter and 9 is
        // unknown to the catalog. The result is 5's catalog entry, then a stub for 9 named from
        // the third received name or "Canal 3".
        return partidoIds.mapIndexedNotNull { i, id ->
            porId[id] ?: if (id in enElCatalogo) null else {
                // Canal ausente del catálogo: se muestra con el nombre recibido.
                val nombre = partidoNombres.getOrNull(i).orEmpty().ifBlank { "Canal ${i + 1}" }
                LiveStream(name = nombre, streamId = id)
            }
        }
    }

    private fun canalesVisibles(): List<LiveStream> = AppRepository.canalesVisibles()

    private fun channelsForCategory(cat: Category?, favIds: Set<Int>, recentIds: List<Int>): List<LiveStream> {
        if (cat == null) return emptyList()
        val todos = canalesVisibles()

        // Each call rebuilds the list from the visible catalog, so results reflect the current
        // parental filter and P2P set.
        return when (cat.categoryId) {
            PARTIDO_ID              -> canalesDelPartido()
            ALL_LIVE_CATEGORY.categoryId -> todos
            FAVORITES_CATEGORY.categoryId ->
                favIds.mapNotNull { id -> todos.find { it.streamId == id } }
            RECENT_CATEGORY.categoryId ->
                recentIds.mapNotNull { id -> todos.find { it.streamId == id } }
            P2P_CATEGORY.categoryId -> {
                val p2pIds = AppRepository.p2pActiveChannelIds
                // Only channels present both in the visible catalog and in the active P2P id set
                // are listed.
                if (p2pIds.isEmpty()) emptyList() else todos.filter { p2pIds.contains(it.streamId) }
            }
            else -> todos.filter { it.categoryId == cat.categoryId }
        }
    }

    fun selectCategory(category: Category) {
        val all = channelsForCategory(category, _state.value.favoriteIds, _state.value.recentIds)
        // The current search text is kept and applied to the new category.
        _state.update { it.copy(selectedCategory = category, channels = applySearch(all, it.searchQuery)) }
    }

    fun onSearchChange(query: String) {
        val cat = _state.value.selectedCategory
        // Filtering always starts from the full category list, so shortening or clearing the query
        // restores channels that were hidden.
        val all = channelsForCategory(cat, _state.value.favoriteIds, _state.value.recentIds)
        _state.update {
            it.copy(
                searchQuery = query,
                channels = applySearch(all, query)
            )
        }
    }

    fun refreshP2PChannels() {
        viewModelScope.launch {
            _state.update { it.copy(isLoadingP2P = true) }
            // A failed refresh is shown as zero peers, and the loading flag is still cleared.
            val peerCount = try {
                AppRepository.refreshP2PChannels()
            } catch (e: Throwable) {
                0
            }
            // The list is recomputed only while the P2P category is on screen; other categories
            // keep their list.
            val current = _state.value.selectedCategory
            _state.update {
                it.copy(
                    isLoadingP2P = false,
                    p2pPeerCount = peerCount,
                    channels = if (current?.categoryId == P2P_CATEGORY.categoryId)
                        channelsForCategory(current, it.favoriteIds, it.recentIds) else it.channels
                )
            }
        }
    }

    fun selectChannel(channel: LiveStream) {
        // Re-selecting the playing channel only forces fullscreen, so the player is not restarted
        // with the same URL.
        if (_state.value.playingChannel?.streamId == channel.streamId) {
            // Mismo canal — asegurar que está en fullscreen y no re-disparar el reproductor
            if (!_state.value.isFullscreen) _state.update { it.copy(isFullscreen = true) }
            return
        }
        val playingUrl = AppRepository.buildLiveUrl(channel.streamId)
        // La URL pasa por el P2P; si queda en el proxy local no hace falta la alternativa .ts.
        val streamUrl       = PlaybackReporter.rewriteUrl(playingUrl)
        // When the rewritten URL points to the local proxy, the .ts alternative is left empty;
        // otherwise it is built from the stream id.
        val esProxyLocal    = PlaybackReporter.isLocalProxy(streamUrl)
        _state.update {
            it.copy(
                playingChannel = channel,
                playingUrl     = streamUrl,
                playingDirectUrl = "",
                playingTsUrl   = if (esProxyLocal) ""
                                 else AppRepository.buildLiveUrl(channel.streamId, ext = "ts"),
            )
        }
        // Adding to recents makes the preferences flow emit, which refreshes the recents list and
        // counts through the collector in init.
        viewModelScope.launch { prefs.addToRecents(channel.streamId) }
    }

    /** Imagen congelada: se recarga el canal y, desde la segunda vez, se manda el registro. */
    fun onFrozenImage(c: FreezeMonitor.Congelada) {
        PlaybackReporter.onFrozenImage(getApplication(), PlaybackReporter.channelId(_state.value.playingUrl), c) {
            _state.update { it.copy(recargas = it.recargas + 1) }
        }
    }

    fun toggleFavorite(channel: LiveStream) {
        viewModelScope.launch { prefs.toggleFavorite(channel.streamId) }
    }

    fun toggleFullscreen() {
        _state.update { it.copy(isFullscreen = !it.isFullscreen) }
    }

    override fun onCleared() {
        super.onCleared()
        // Closes the P2P session opened in init when the view model is destroyed.
        PlaybackReporter.logout()
    }
}
