/*
 * After eight seconds, connects an open seeder's socket if it is not already connected.
 */
package com.melvenia.app.data.p2p

import kotlinx.coroutines.delay

internal suspend fun delayedConnect(seeder: SeedManager.ChannelSeeder) {
    delay(8000)
    if (!seeder.isClosed && !seeder.meshSocket.connected()) seeder.meshSocket.connect()
}
