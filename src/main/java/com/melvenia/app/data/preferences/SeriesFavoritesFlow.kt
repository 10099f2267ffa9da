/*
 * Wraps a Preferences flow so that collecting it yields series favorite id lists: each collect
 * builds a SeriesFavoritesCollector around the downstream collector and collects the source.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SeriesFavoritesFlow(private val source: Flow<Preferences>, private val manager: PreferencesManager) : Flow<List<Int>> {
    override suspend fun collect(collector: FlowCollector<List<Int>>) {
        source.collect(SeriesFavoritesCollector(collector, manager))
    }
}
