/*
 * Hosts the matches screen as a destination. Back pops the stack, and opening a match turns its
 * title and channels into a route through the shared query builder. It then navigates there
 * single-top, so repeated taps do not stack duplicate entries.
 */
package app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.ui.partidos.PartidosScreen

class MatchesRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        PartidosScreen(
            onBack = {
                navController.popBackStack()
            },
            onVer = { titulo, canales ->
                navController.navigate(ChannelQueryBuilder.buildChannelQuery(titulo, canales)) {
                    launchSingleTop = true
                }
            },
        )
    }
}
