/*
 * Maps each snapshot to true only when the device-seed key holds exactly "1"; an absent key or any
 * other value gives false.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DeviceSeedCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PreferencesManager.SEMILLA_APARATO_KEY] == "1")
    }
}
