/*
 * Maps each Preferences snapshot to the series favorite ids stored as JSON under
 * SERIES_FAVORITES_KEY, parsed with the manager's Gson, and emits the list downstream.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SeriesFavoritesCollector(private val collector: FlowCollector<List<Int>>, private val manager: PreferencesManager) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val favoritesJson: String? = value.get(PreferencesManager.SERIES_FAVORITES_KEY)
        val favorites: List<Int> = if (favoritesJson != null)
            // Any parse failure becomes an empty list, as does a missing key; "[2]" emits [2].
            runCatching { manager.gson.fromJson(favoritesJson, Array<Int>::class.java).toList() }.getOrElse { emptyList() }
        else
            emptyList<Int>()
        collector.emit(favorites)
    }
}
