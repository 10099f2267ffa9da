/*
 * Wraps a Preferences flow so that collecting it yields VOD favorite id lists: each collect
 * creates a VodFavoritesCollector around the downstream collector and collects the source through
 * it.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class VodFavoritesFlow(private val source: Flow<Preferences>, private val manager: PreferencesManager) : Flow<List<Int>> {
    override suspend fun collect(collector: FlowCollector<List<Int>>) {
        source.collect(VodFavoritesCollector(collector, manager))
    }
}
