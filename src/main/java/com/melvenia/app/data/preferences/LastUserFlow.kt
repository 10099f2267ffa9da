/*
 * Cold flow of the last-user string: collecting it collects the upstream preferences through a
 * LastUserCollector, which unwraps the key.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastUserFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(LastUserCollector(collector))
    }
}
