/*
 * Renders the splash screen and maps each of its four exits to navigation. The login, profile and
 * semilla exits pop the splash entry inclusively, so Back cannot return to it.
 */
package app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.p2p.PlaybackReporter
import app.splash.SplashScreen
import com.melvenia.app.data.AppRepository

class SplashScreenContent(
    private val controller: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Only the login exit logs out playback reporting and clears the session first; the
        // profile exit goes to the same route but keeps the session.
        SplashScreen(
            onReady = NavigateToHomeAction(controller),
            onError = {
                PlaybackReporter.logout()
                AppRepository.clearSession()
                controller.navigate("login") { popUpTo("splash") { inclusive = true } }
            },
            onSinSesion = { controller.navigate("login") { popUpTo("splash") { inclusive = true } } },
            onSemilla = { controller.navigate("semilla") { popUpTo("splash") { inclusive = true } } },
        )
    }
}
