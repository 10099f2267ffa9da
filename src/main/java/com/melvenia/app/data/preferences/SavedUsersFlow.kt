/*
 * Adapts a preferences flow into a flow of saved-user lists by wrapping the caller's collector in
 * a SavedUsersCollector.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.melvenia.app.data.model.SavedUser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SavedUsersFlow(
    private val upstream: Flow<Preferences>,
    private val manager: PreferencesManager
) : Flow<List<SavedUser>> {
    override suspend fun collect(collector: FlowCollector<List<SavedUser>>) {
        // Nothing is read until collect runs, and each collector gets its own decoding wrapper.
        upstream.collect(SavedUsersCollector(collector, manager))
    }
}
