/*
 * Lets a coroutine wait out the lifetime of a back stack entry. The wait ends only on DESTROYED or
 * when the caller is cancelled at a delay.
 */
package app.ui.navigation

import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import kotlinx.coroutines.delay

// Suspends until the back stack entry is destroyed, polling every 50 ms.
suspend fun awaitDestroyed(entry: NavBackStackEntry) {
    while (entry.lifecycle.currentState != Lifecycle.State.DESTROYED) {
        delay(50)
    }
}
