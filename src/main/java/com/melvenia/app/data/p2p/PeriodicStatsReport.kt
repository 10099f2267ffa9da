/*
 * While the scope stays active, asks SeedManager to report stats every thirty seconds, waiting
 * before the first report.
 */
package com.melvenia.app.data.p2p

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.periodicStatsReport() {
    while (isActive) {
        delay(30_000)
        SeedManager.reportStats()
    }
}
