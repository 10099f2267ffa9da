/*
 * Renders the semilla screen and turns both of its exits into navigation to login, popping the
 * semilla entry inclusively. The full exit stops the service and clears the session. It then
 * resets the stored mode and last session in a coroutine before it navigates.
 */
package app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.ui.semilla.SemillaScreen
import com.melvenia.app.data.AppRepository
import com.melvenia.app.data.p2p.SemillaService
import com.melvenia.app.data.preferences.PreferencesManager
import kotlinx.coroutines.launch

class SemillaScreenContent(
    private val controller: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val context = LocalContext.current
        // This scope shadows the parameter and belongs to this composition, so the coroutine is
        // cancelled if the screen leaves composition first.
        val scope = rememberCoroutineScope()
        SemillaScreen(
            onSalir = {
                SemillaService.stop(context)
                AppRepository.clearSession()
                scope.launch {
                    // Failures while clearing the stored preferences are ignored; login is shown anyway.
                    runCatching {
                        val prefs = PreferencesManager(context)
                        prefs.setModoSemilla("")
                        prefs.clearLastSession()
                    }
                    // Navigation waits until the preference writes have finished or thrown.
                    controller.navigate("login") { popUpTo("semilla") { inclusive = true } }
                }
            },
            onQuitada = { controller.navigate("login") { popUpTo("semilla") { inclusive = true } } },
        )
    }
}
