package com.melvenia.app.ui.channels

import com.melvenia.app.data.model.Category
import com.melvenia.app.data.model.LiveStream

/** Estado completo de la pantalla de canales. */
data class ChannelsUiState(
    val categories: List<Category> = emptyList(),
    val channels: List<LiveStream> = emptyList(),
    val selectedCategory: Category? = null,
    val playingChannel: LiveStream? = null,
    val playingUrl: String = "",
    val playingDirectUrl: String = "",
    val playingTsUrl: String = "",
    val isFullscreen: Boolean = false,
    val searchQuery: String = "",
    val favoriteIds: Set<Int> = emptySet(),
    val recentIds: List<Int> = emptyList(),
    val isLoadingP2P: Boolean = false,
    val p2pPeerCount: Int = 0,
    // Número de canales por categoría.
    val categoryCounts: Map<String, Int> = emptyMap(),
    // Veces que se recargó el canal por imagen congelada.
    val recargas: Int = 0,
)
