/*
 * Applies the seed mode to a DataStore preferences edit, either storing the string or deleting its
 * key.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SeedModeWriter(private val seedMode: String) {
    suspend fun applyToPreferences(preferences: MutablePreferences) {
        // An empty mode deletes the key, so SeedModeCollector reads it back as its empty default.
        if (seedMode.isEmpty()) {
            preferences.remove(PreferencesManager.MODO_SEMILLA_KEY)
        } else {
            preferences[PreferencesManager.MODO_SEMILLA_KEY] = seedMode
        }
    }
}
