/*
 * Turns each Preferences snapshot into the list of favorite ids by parsing the JSON stored under
 * FAVORITES_KEY with the manager's Gson, then emits that list downstream once per snapshot.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class FavoritesCollector(private val collector: FlowCollector<List<Int>>, private val manager: PreferencesManager) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val favoritesJson: String? = value.get(PreferencesManager.FAVORITES_KEY)
        val favorites: List<Int> = if (favoritesJson != null)
            // A missing key and any exception while parsing both give an empty list, so a bad
            // stored value does not end collection; a stored "[3,7]" emits [3, 7].
            runCatching { 
                manager.gson.fromJson(favoritesJson, Array<Int>::class.java).toList() 
            }.getOrElse { emptyList() }
        else 
            emptyList<Int>()
        collector.emit(favorites)
    }
}
