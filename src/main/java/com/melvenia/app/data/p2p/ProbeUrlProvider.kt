/*
 * Builds the bandwidth probe's address: the current tracker followed by the tracker's probe path.
 */
package com.melvenia.app.data.p2p

import config.AppConfig

internal object ProbeUrlProvider : () -> String {
    override fun invoke(): String = SeedManager.currentTracker() + AppConfig.probePath()
}
