/*
 * Lets the bandwidth probe run only on a fast network while the manager is neither paused nor
 * registering.
 */
package com.melvenia.app.data.p2p

internal object ProbeAllowedCheck : () -> Boolean {
    override fun invoke(): Boolean = SeedManager.isFastNetwork() && !SeedManager.isPaused && !SeedManager.isRegistering
}
