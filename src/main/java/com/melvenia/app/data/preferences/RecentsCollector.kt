/*
 * Converts each Preferences snapshot into the recent ids stored as JSON under RECENTS_KEY, parsed
 * with the manager's Gson, and emits that list downstream.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class RecentsCollector(private val collector: FlowCollector<List<Int>>, private val manager: PreferencesManager) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val json: String? = value.get(PreferencesManager.RECENTS_KEY)
        val ids: List<Int> = if (json != null)
            // A missing key or unparsable JSON gives an empty list, so collection keeps going;
            // "[4,1]" emits [4, 1] in stored order.
            runCatching { manager.gson.fromJson(json, Array<Int>::class.java).toList() }.getOrElse { emptyList() }
        else
            emptyList<Int>()
        collector.emit(ids)
    }
}
