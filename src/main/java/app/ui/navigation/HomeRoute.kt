/*
 * Connects the home screen's callbacks to navigation. Each section button pushes its route
 * single-top, and logout clears the session before replacing the stack with login. The class holds
 * only the nav controller, and invoke ignores its scope and entry arguments.
 */
package app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.p2p.PlaybackReporter
import app.ui.home.HomeScreen
import com.melvenia.app.data.AppRepository
import com.melvenia.app.data.preferences.PreferencesManager
import kotlinx.coroutines.launch

class HomeRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val context = LocalContext.current
        // This scope is tied to the composition, so the clear-and-navigate work launched on logout
        // is cancelled if home leaves composition first.
        val coroutineScope = rememberCoroutineScope()
        HomeScreen(
            onNavigateToChannels = {
                navController.navigate(Routes.CANALES) { launchSingleTop = true }
            },
            onNavigateToPartidos = {
                navController.navigate(Routes.PARTIDOS) { launchSingleTop = true }
            },
            onNavigateToMovies = {
                navController.navigate(Routes.PELICULAS) { launchSingleTop = true }
            },
            onNavigateToSeries = {
                navController.navigate(Routes.SERIES) { launchSingleTop = true }
            },
            onNavigateToSettings = {
                navController.navigate("settings") { launchSingleTop = true }
            },
            onLogout = {
                PlaybackReporter.logout()
                AppRepository.clearSession()
                coroutineScope.launch {
                    // runCatching lets navigation to login still happen when clearing the stored
                    // session throws. The reporter and repository are cleared synchronously before
                    // this runs.
                    runCatching { PreferencesManager(context).clearLastSession() }
                    navController.navigate("login") {
                        // Popping up to and including home leaves login without home under it, so
                        // back from login cannot return to the logged-out home.
                        popUpTo("home") { inclusive = true }
                    }
                }
            },
        )
    }
}
