/*
 * Writes the three renderer choices for channels, movies and series into the same preferences
 * edit, each under its own key, overwriting any earlier values.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class RendererSettingsSaver(private val channels: String, private val movies: String, private val series: String) {
    operator fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesManager.RENDERER_CHANNELS_KEY] = channels
        preferences[PreferencesManager.RENDERER_MOVIES_KEY] = movies
        preferences[PreferencesManager.RENDERER_SERIES_KEY] = series
    }
}
