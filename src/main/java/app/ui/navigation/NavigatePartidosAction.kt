/*
 * Opens the partidos route; launchSingleTop reuses it when already on top.
 */
package app.ui.navigation

import androidx.navigation.NavHostController

class NavigatePartidosAction(
    private val controller: NavHostController,
) : () -> Unit {
    override fun invoke() {
        controller.navigate("partidos") { launchSingleTop = true }
    }
}
