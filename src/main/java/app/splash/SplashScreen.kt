/*
 * Runs app startup and decides where it ends: in seed mode, in the no-session screen, or in the
 * main flow after content is preloaded. A single LaunchedEffect applies saved settings and checks
 * the device seed flag. It then restores the last saved user if there is no session, asks the
 * server through comprobarLinea whether the line is a seed, applies parental settings, and loads all
 * data. The progress, status and error states are written by that effect and read by the layout
 * below, which draws the progress bar or the error message.
 */
package app.splash

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvenia.app.data.AppRepository
import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.p2p.SeedManager
import com.melvenia.app.data.p2p.SemillaService
import com.melvenia.app.data.preferences.PreferencesManager
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import app.ui.theme.AppDrawables
import app.ui.theme.AppColors

@Composable
fun SplashScreen(
    onReady: () -> Unit,
    onError: () -> Unit,
    onSinSesion: () -> Unit,
    // En modo semilla no se precargan datos y se va directo al panel.
    onSemilla: () -> Unit
) {
    val context = LocalContext.current
    val progress = remember { mutableFloatStateOf(0f) }
    val status = remember { mutableStateOf("Iniciando...") }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    // Every progress jump is animated over 400 ms, and both the bar width and the percentage text
    // read this animated value, not the raw one.
    val progressAnim by animateFloatAsState(progress.floatValue, tween(400), label = "progress")

    // The Unit key makes this block run once while the screen stays in composition. Each
    // return@LaunchedEffect follows a callback, so those paths end startup there.
    LaunchedEffect(Unit) {
        val pm = PreferencesManager(context)
        // Carga de los ajustes guardados
        runCatching { pm.loadSettingsInto(AppSettings) }

        // Semilla por aparato activa → se arranca el servicio y no se
        // carga nada.
        val semillaActiva = runCatching { pm.semillaPorAparatoFlow.first() }
            .getOrDefault(false)
        if (semillaActiva) {
            SemillaService.start(context)
            onSemilla()
            return@LaunchedEffect
        }

        // Sin sesión se entra con el último usuario guardado; si el modo
        // semilla está guardado para ese usuario, se comprueba antes la línea.
        var lineaComprobada = false
        // Example: if the last username is stored but no entry in the saved users list has that
        // name, saved is null and the user is sent to onSinSesion.
        if (!AppRepository.haySesion()) {
            status.value = "Entrando..."
            progress.floatValue = 0.05f
            val lastUser = runCatching { pm.lastUsernameFlow.first() ?: "" }.getOrDefault("")
            val saved = if (lastUser.isEmpty()) null else
                runCatching { pm.savedUsersFlow.first() }.getOrDefault(emptyList())
                    .firstOrNull { it.username == lastUser }
            if (saved == null) {
                onSinSesion()
                return@LaunchedEffect
            }
            // The stored seed-mode value holds the username that was last in seed mode. Only a
            // match with the restored user triggers the line check before normal sign-in.
            val modoUser = runCatching { pm.modoSemillaFlow.first() }.getOrDefault("")
            if (modoUser == saved.username) {
                status.value = "Comprobando la línea..."
                // This is set before the check, so the line is not checked a second time below
                // even when this check returns false.
                lineaComprobada = true
                if (comprobarLinea(context, pm, saved.username, saved.password)) {
                    onSemilla()
                    return@LaunchedEffect
                }
                // Modo semilla desactivado → se sigue con la autenticación normal.
            }
            // After 45 s withTimeoutOrNull yields null, and that is folded into false. A timeout
            // therefore leads to onSinSesion just as a failed sign-in does.
            val ok = withTimeoutOrNull(45_000) {
                AppRepository.autenticar(saved.username, saved.password, saved.url).isSuccess
            } ?: false
            if (!ok) {
                onSinSesion()
                return@LaunchedEffect
            }
        }

        // Si la línea aún no se ha comprobado, se comprueba la de la sesión actual.
        if (!lineaComprobada) {
            // The two values of the current line are passed to comprobarLinea as username and
            // password.
            AppRepository.lineaActual()?.let { linea ->
                status.value = "Comprobando la línea..."
                if (comprobarLinea(context, pm, linea.first, linea.second)) {
                    onSemilla()
                    return@LaunchedEffect
                }
            }
        }

        // Parentales del usuario actual y carga de contenido con límite de
        // tiempo.
        AppRepository.getUsuarioActual()?.let { usuario ->
            runCatching { pm.cargarParentalDe(usuario, AppSettings) }
        }
        // runCatching also catches the TimeoutCancellationException thrown by withTimeout after
        // 120 s, so a slow load becomes an error message instead of a crash.
        val result = runCatching {
            withTimeout(120_000) {
                // pct is used as a 0–1 fraction. A value of 0.37 fills 37% of the track and shows
                // "37%".
                AppRepository.loadAllData(context) { pct, msg ->
                    progress.floatValue = pct
                    status.value = msg
                }
            }
        }
        if (result.isSuccess) {
            progress.floatValue = 1f
            status.value = "¡Listo!"
            // The pause matches the 400 ms tween, so the bar can visibly reach 100% before
            // onReady.
            delay(400)
            onReady()
        } else {
            // A timeout gets its own message. Any other failure shows the exception message, or a
            // generic text when there is none.
            errorMsg.value = when (val e = result.exceptionOrNull()) {
                is TimeoutCancellationException -> "El servidor tarda demasiado en responder"
                else -> e?.message ?: "Error al cargar datos"
            }
        }
    }

    // The background image is drawn first, then the radial tint over it, then the centred content
    // column on top.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(AppDrawables.background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        listOf(
                            AppColors.glowColor().copy(alpha = 0.55f),
                            AppColors.glowColor().copy(alpha = 0.92f)
                        )
                    )
                )
        )
        Column(
            Modifier
                .fillMaxSize()
                .padding(48.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(AppDrawables.logo),
                contentDescription = "Logo",
                modifier = Modifier.size(160.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.height(32.dp))
            // Once errorMsg is set, the error and the button replace the progress bar. onError
            // runs only when the button is pressed.
            if (errorMsg.value != null) {
                Text(errorMsg.value!!, color = AppColors.error(), fontSize = 14.sp)
                Spacer(Modifier.height(20.dp))
                TextButton(onClick = onError) { Text("Volver a ingresar") }
            } else {
                // Barra de progreso ancha (55%), grosor 3dp, extremos
                // redondeados, gradiente y track semitransparente.
                Box(
                    Modifier
                        .fillMaxWidth(0.55f)
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(AppColors.trackColor().copy(alpha = 0.6f))
                ) {
                    // The filled bar's width is progressAnim times the width of the track around
                    // it, so 0.5 fills half the track.
                    Box(
                        Modifier
                            .fillMaxWidth(progressAnim)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(2.dp))
                            .background(
                                Brush.horizontalGradient(
                                    listOf(AppColors.gradientStart(), AppColors.gradientEnd())
                                )
                            )
                    )
                }
                Spacer(Modifier.height(18.dp))
                Text(status.value, color = AppColors.statusColor(), fontSize = 13.sp)
                Spacer(Modifier.height(4.dp))
                // toInt truncates, so 0.999 is shown as 99%, and 100% appears only once the value
                // reaches 1.
                Text(
                    "${(progressAnim * 100).toInt()}%",
                    color = AppColors.percentColor(),
                    fontSize = 11.sp
                )
            }
        }
    }
}

/**
 * Consulta al servidor si la línea va en modo semilla y guarda la decisión.
 * En modo semilla arranca el servicio con la línea y devuelve true; si no,
 * devuelve false.
 */
private suspend fun comprobarLinea(
    context: Context,
    pm: PreferencesManager,
    usuario: String,
    clave: String
): Boolean {
    // A failed read gives a value that matches no username, so esModoUsuario is false.
    val modoUsuario = runCatching { pm.modoSemillaFlow.first() }.getOrDefault("")
    val esModoUsuario = modoUsuario == usuario
    val decision = SeedManager.fetchMode(usuario, clave, timeoutMs = 4_000)
    // A "semilla" reply means seed mode. A null reply keeps seed mode only if this user was the
    // one stored. Any other reply means normal mode.
    val semilla = decision == "semilla" ||
        (decision == null && esModoUsuario) // sin respuesta: se mantiene el último estado
    if (semilla) {
        // The decision is saved so a later startup without a server answer falls back to it.
        runCatching { pm.setModoSemilla(usuario) }
    } else {
        // The stored value is cleared only when it names this user, so another user's seed setting
        // is left as it is.
        if (esModoUsuario) {
            runCatching { pm.setModoSemilla("") }
        }
        return false
    }
    // The service starts only on the seed path, with the same credentials that were checked.
    SemillaService.startWithCredentials(context, usuario, clave)
    return true
}
