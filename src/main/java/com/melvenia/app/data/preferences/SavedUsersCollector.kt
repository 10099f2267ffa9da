/*
 * Decodes the saved-user list, stored as a JSON array, from each preferences snapshot and forwards
 * it downstream. It uses the manager's Gson instance.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.melvenia.app.data.model.SavedUser
import kotlinx.coroutines.flow.FlowCollector

class SavedUsersCollector(
    private val downstream: FlowCollector<List<SavedUser>>,
    private val manager: PreferencesManager
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val json = value[PreferencesManager.SAVED_USERS_KEY]
        // A missing key, unparsable JSON or a null decode result all produce an empty list instead
        // of failing the flow.
        val usuarios = json?.let {
            runCatching {
                manager.gson.fromJson(it, Array<SavedUser>::class.java).toList()
            }.getOrDefault(emptyList())
        } ?: emptyList()
        downstream.emit(usuarios)
    }
}
