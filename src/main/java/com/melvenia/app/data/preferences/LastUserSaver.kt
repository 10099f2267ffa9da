/*
 * Stores the given string under LAST_USER_KEY in preferences being edited, replacing any earlier
 * value.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class LastUserSaver(private val lastUser: String) {
    operator fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesManager.LAST_USER_KEY] = lastUser
    }
}
