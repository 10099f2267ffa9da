/*
 * Declares a single DataStore on the context through the delegate and exposes it via appDataStore,
 * so callers share one instance.
 */
package app.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "p2p_iptv_prefs",
)

fun Context.appDataStore(): DataStore<Preferences> = dataStore
