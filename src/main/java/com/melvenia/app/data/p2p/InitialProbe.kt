/*
 * Runs one SeedManager probe and returns nothing from it.
 */
package com.melvenia.app.data.p2p

internal suspend fun initialProbe() {
    SeedManager.probe()
}
