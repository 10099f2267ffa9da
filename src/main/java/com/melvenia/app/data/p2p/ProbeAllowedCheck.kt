/*
 * True only on a fast network while the manager is neither paused nor registering.
 */
package com.melvenia.app.data.p2p

internal object ConnectionCheck : () -> Boolean {
    override fun invoke(): Boolean = SeedManager.isFastNetwork() && !SeedManager.isPaused && !SeedManager.isRegistering
}
