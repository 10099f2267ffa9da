/*
 * Adapts a Preferences flow into a flow of recent id lists by collecting the source through a
 * fresh RecentsCollector on each collect.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RecentsFlow(private val source: Flow<Preferences>, private val manager: PreferencesManager) : Flow<List<Int>> {
    override suspend fun collect(collector: FlowCollector<List<Int>>) {
        source.collect(RecentsCollector(collector, manager))
    }
}
