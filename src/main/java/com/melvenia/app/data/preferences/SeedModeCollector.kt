/*
 * Forwards the stored seed mode for each snapshot, or an empty string when SeedModeWriter has
 * removed the key.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SeedModeCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PreferencesManager.MODO_SEMILLA_KEY] ?: "")
    }
}
