/*
 * Builds the app's navigation graph, which starts at the splash route, and shows only the update
 * screen when a mandatory update is flagged. An update check runs when this composable first
 * enters composition. After the graph, a matches notice watches the current route. It stays hidden
 * on login, splash and semilla, and sends taps to the channel list.
 */
package app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import app.ui.actualizacion.ActualizacionObligatoriaScreen
import app.ui.login.LoginScreen
import app.ui.partidos.AvisoPartidos
import app.ui.settings.SettingsScreen
import app.p2p.PlaybackReporter
import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.UpdateManager
import com.melvenia.app.data.preferences.PreferencesManager
import kotlinx.coroutines.launch

@Composable
fun AppNavigation(
    controller: NavHostController = rememberNavController()
) {

    val context = LocalContext.current.applicationContext

    // Comprobar actualización al arrancar la app
    LaunchedEffect(Unit) {
        // The Unit key makes this effect run once when the composable enters composition, not on
        // every recomposition.
        UpdateManager.comprobarAlArrancar(PreferencesManager(context))
    }

    // Actualización obligatoria pendiente: solo se muestra la pantalla de actualización.
    if (AppSettings.actualizacionObligatoria) {
        LaunchedEffect(Unit) { PlaybackReporter.logout() }
        ActualizacionObligatoriaScreen()
        return
    }

    NavHost(navController = controller, startDestination = "splash") {

        composable("login") {
            LoginScreen(
                onLoginSuccess = { controller.navigate("splash") { popUpTo("login") { inclusive = true } } },
                onSemilla = { controller.navigate("semilla") { popUpTo("login") { inclusive = true } } }
            )
        }

        composable("splash") {
            SplashScreenContent(controller)(this, it)
        }

        composable("semilla") {
            SemillaScreenContent(controller)(this, it)
        }

        composable("home") {
            HomeRoute(controller)(this, it)
        }

        // Every query argument defaults to "", so a route like "channels?titulo=X" that leaves out
        // ids and nombres still matches.
        composable(
            "channels?titulo={titulo}&ids={ids}&nombres={nombres}",
            arguments = listOf("titulo", "ids", "nombres")
                .map { navArgument(it) { type = NavType.StringType; defaultValue = "" } }
        ) {
            ChannelsRoute(controller)(this, it)
        }

        composable("partidos") {
            MatchesRoute(controller)(this, it)
        }

        composable("movies") {
            MoviesRoute(controller)(this, it)
        }

        composable("series") {
            SeriesRoute(controller)(this, it)
        }

        composable("settings") {
            SettingsScreen(onClose = { controller.popBackStack() })
        }
    }

    // --- Aviso de partidos: oculto en login, splash y semilla ---
    val backStackEntry by controller.currentBackStackEntryAsState()
    // This is null until the graph has a destination, and null counts as hidden.
    val currentRoute = backStackEntry?.destination?.route
    val scope = rememberCoroutineScope()

    val onLogin = currentRoute == "login"
    val onBootStep = currentRoute == "splash" || currentRoute == "semilla"
    // For example, a route of "home" gives mostrarAviso = true, and null or "splash" gives false.
    val ocultoEnPantalla = currentRoute == null || (onLogin || onBootStep)
    val mostrarAviso = !ocultoEnPantalla
    AvisoPartidos(
        enabled = mostrarAviso,
        onVer = { titulo, canales ->
            val ruta = ChannelQueryBuilder.buildChannelQuery(titulo, canales)
            val entradaActual = controller.currentBackStackEntry
            if (entradaActual?.destination?.route == "channels?titulo={titulo}&ids={ids}&nombres={nombres}") {
                // Ya estamos en la lista de canales: volver a HOME y navegar desde ahí.
                controller.popBackStack("home", inclusive = false)
                // The earlier channels entry is passed along after home has been restored on the
                // back stack.
                scope.launch { navigateFromChannels(controller, ruta, entradaActual) }
            } else {
                // launchSingleTop reuses the top entry instead of pushing a duplicate when it is
                // already this destination.
                controller.navigate(ruta) { launchSingleTop = true }
            }
        }
    )
}
