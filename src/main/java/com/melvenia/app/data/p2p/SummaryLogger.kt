/*
 * After a first one-minute wait, logs one line every sixty seconds that joins all channel
 * summaries with " | ".
 */
package com.melvenia.app.data.p2p

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.summaryLogger() {
    if (!isActive) return
    delay(60_000)
    while (true) {
        // Nothing is logged while the channel map is empty.
        if (SeedManager.channels.isNotEmpty()) Log.i("Semilla", "[Resumen] " + SeedManager.channels.values.joinToString(" | ", transform = SummaryFormatter))
        if (!isActive) break
        delay(60_000)
    }
}
