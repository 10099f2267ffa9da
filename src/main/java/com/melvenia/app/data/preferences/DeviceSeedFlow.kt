/*
 * Boolean flow of the device-seed flag, which runs the upstream preferences through a
 * DeviceSeedCollector and emits on every snapshot.
 */
package com.melvenia.app.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeviceSeedFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DeviceSeedCollector(collector))
    }
}
