/*
 * Hosts the series screen as a navigation destination. Its only callback, back, pops the current
 * entry off the stack. The animation scope and back stack entry are not used.
 */
package app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.ui.series.SeriesScreen

class SeriesRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        SeriesScreen(
            onBack = {
                navController.popBackStack()
            },
        )
    }
}
