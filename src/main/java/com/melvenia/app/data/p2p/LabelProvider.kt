/*
 * Builds a label from the current tracker reading followed by the configured suffix.
 */
package com.melvenia.app.data.p2p

import config.AppConfig

internal object LabelProvider : () -> String {
    override fun invoke(): String = SeedManager.currentTracker() + AppConfig.labelSuffix()
}
