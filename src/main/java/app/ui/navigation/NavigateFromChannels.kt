/*
 * Second half of opening a match from the channel list: once the old channels entry (already popped
 * back to home) is destroyed, the new channels route is pushed single-top, so the old screen has let
 * go of its player before the new one starts.
 */
package app.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

suspend fun navigateFromChannels(controller: NavHostController, ruta: String, anterior: NavBackStackEntry) {
    awaitDestroyed(anterior)
    controller.navigate(ruta) { launchSingleTop = true }
}
