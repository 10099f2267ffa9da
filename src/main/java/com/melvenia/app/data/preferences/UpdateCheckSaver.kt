/*
 * Records the result of an update check in preferences being edited: the current time in
 * milliseconds plus the version and url.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class UpdateCheckSaver(private val version: String, private val url: String, private val minima: String?) {
    operator fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesManager.UPDATE_CHECKED_AT_KEY] = System.currentTimeMillis()
        preferences[PreferencesManager.UPDATE_VERSION_KEY] = version
        preferences[PreferencesManager.UPDATE_URL_KEY] = url
        // A null minima leaves any earlier stored value in place instead of clearing it.
        if (minima != null)
            preferences[PreferencesManager.UPDATE_MINIMA_KEY] = minima
    }
}
