/*
 * Deletes the LAST_USER_KEY entry from preferences being edited; an absent key stays absent.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class LastUserRemover {
    operator fun invoke(preferences: MutablePreferences) {
        preferences.remove(PreferencesManager.LAST_USER_KEY)
    }
}
