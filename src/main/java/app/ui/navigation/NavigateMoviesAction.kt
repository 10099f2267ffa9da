/*
 * Opens the movies route, reusing it via launchSingleTop when it's already on top.
 */
package app.ui.navigation

import androidx.navigation.NavHostController

class NavigateMoviesAction(
    private val controller: NavHostController,
) : () -> Unit {
    override fun invoke() {
        controller.navigate("movies") { launchSingleTop = true }
    }
}
