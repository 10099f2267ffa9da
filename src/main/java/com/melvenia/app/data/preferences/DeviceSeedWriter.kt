/*
 * Applies the device-seed flag to a preferences edit as either a stored "1" or an absent key.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class DeviceSeedWriter(private val enabled: Boolean) {
    suspend fun applyToPreferences(preferences: MutablePreferences) {
        // Only "1" is written because DeviceSeedCollector compares against exactly that string;
        // false deletes the key.
        if (enabled) {
            preferences[PreferencesManager.SEMILLA_APARATO_KEY] = "1"
        } else {
            preferences.remove(PreferencesManager.SEMILLA_APARATO_KEY)
        }
    }
}
