/*
 * Navigates to series; launchSingleTop prevents a duplicate entry when series is on top.
 */
package app.ui.navigation

import androidx.navigation.NavHostController

class NavigateSeriesAction(
    private val controller: NavHostController,
) : () -> Unit {
    override fun invoke() {
        controller.navigate("series") { launchSingleTop = true }
    }
}
