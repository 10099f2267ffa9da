/*
 * Polls once a minute after an initial one-minute wait, and ends the loop as soon as the switch to
 * tracker index 0 is made.
 */
package com.melvenia.app.data.p2p

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Switches back to the primary tracker after two consecutive successful checks.
internal suspend fun CoroutineScope.watchdogLoop() {
    if (!isActive) return
    delay(60_000)
    var good = 0
    while (true) {
        // Being on index 0 or inside the cooldown clears the streak, so both counted checks must
        // fall outside it.
        if (SeedManager.trackerIndex == 0 || System.currentTimeMillis() < SeedManager.cooldownUntil) {
            good = 0
        } else {
            // Any miss resets the count: reachable, unreachable, reachable gives 1, 0, 1, so there
            // is no switch yet.
            good = if (SeedManager.isTrackerReachable()) good + 1 else 0
            if (good >= 2) {
                SeedManager.switchTracker(0, "el principal volvió")
                break
            }
        }
        if (!isActive) break
        delay(60_000)
    }
}
