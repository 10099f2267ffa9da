/*
 * Reads the JSON under VOD_FAVORITES_KEY from each Preferences snapshot, parses it with the
 * manager's Gson as an Int array and emits one list per snapshot.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class VodFavoritesCollector(private val collector: FlowCollector<List<Int>>, private val manager: PreferencesManager) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val favoritesJson: String? = value.get(PreferencesManager.VOD_FAVORITES_KEY)
        val favorites: List<Int> = if (favoritesJson != null)
            // Missing or unparsable JSON emits an empty list instead of throwing; a stored "[5,9]"
            // emits [5, 9].
            runCatching { 
                manager.gson.fromJson(favoritesJson, Array<Int>::class.java).toList() 
            }.getOrElse { emptyList() }
        else 
            emptyList<Int>()
        collector.emit(favorites)
    }
}
