/*
 * Forwards the last-user value from each preferences snapshot, and sends an empty string when the
 * key is absent.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastUserCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PreferencesManager.LAST_USER_KEY] ?: "")
    }
}
