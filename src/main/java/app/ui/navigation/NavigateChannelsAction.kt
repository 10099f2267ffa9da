/*
 * Navigates to channels; launchSingleTop keeps repeated taps from stacking duplicate top entries.
 */
package app.ui.navigation

import androidx.navigation.NavHostController

class NavigateChannelsAction(
    private val controller: NavHostController,
) : () -> Unit {
    override fun invoke() {
        controller.navigate("channels") { launchSingleTop = true }
    }
}
