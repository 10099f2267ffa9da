/*
 * Adapts a Preferences flow into a flow of favorite id lists: each collect wraps the downstream
 * collector in a new FavoritesCollector and collects the source with it.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FavoritesFlow(private val source: Flow<Preferences>, private val manager: PreferencesManager) : Flow<List<Int>> {
    override suspend fun collect(collector: FlowCollector<List<Int>>) {
        source.collect(FavoritesCollector(collector, manager))
    }
}
