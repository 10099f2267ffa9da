/*
 * Makes sure the preferences being edited hold both device credentials, generated with the given
 * SecureRandom through aparatoHex.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import java.security.SecureRandom

internal class ApparatoCredentialsInit(private val random: SecureRandom) {
    operator fun invoke(preferences: MutablePreferences) {
        // If either the id or the secret is null or empty, both are regenerated together so they
        // stay paired; when both are present nothing changes.
        if (preferences[PreferencesManager.APARATO_ID_KEY].isNullOrEmpty() ||
            preferences[PreferencesManager.APARATO_SECRETO_KEY].isNullOrEmpty()
        ) {
            preferences[PreferencesManager.APARATO_ID_KEY] = "tv-" + aparatoHex(random, 12)
            preferences[PreferencesManager.APARATO_SECRETO_KEY] = aparatoHex(random, 32)
        }
    }
}
