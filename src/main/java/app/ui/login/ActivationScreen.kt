/*
 * Runs device activation from a phone. A composable shows the activation address and a code, while
 * a launched coroutine requests a code from ActivationClient and then polls checkStatus. The
 * coroutine writes two state values, codigo and estado, and the layout reads them. Activation
 * saves the per-device seed flag, starts SemillaService and calls onActivada, which ends the loop.
 * Credentials go to onCliente, and a fresh code is then requested.
 */
package app.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvenia.app.data.ServerConfig
import com.melvenia.app.data.p2p.ActivationClient
import com.melvenia.app.data.p2p.SemillaService
import com.melvenia.app.data.preferences.PreferencesManager
import kotlinx.coroutines.delay
import app.ui.theme.AppColors

// Dirección de activación: el host del panel seguido de /activar.
private val activationUrl =
    ServerConfig.PANEL_APP.substringAfter("://").substringBefore('/') + "/activar"

/**
 * Activación de la app desde el celular.
 *
 * Muestra la dirección de activación y un código, y espera en segundo plano
 * a que el aparato quede activado o lleguen credenciales de cliente.
 */
@Composable
fun CodigoActivacion(
    onActivada: () -> Unit,
    onCliente: (String, String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Both values survive recomposition through remember. An empty codigo means estado is shown in
    // its place.
    var codigo by remember { mutableStateOf("") }
    var estado by remember { mutableStateOf("Pidiendo código…") }

    // Keyed on Unit, the effect starts once when the composable enters composition. It is
    // cancelled, along with any pending delay, when the composable leaves. Otherwise the outer
    // loop ends only by returning after activation.
    LaunchedEffect(Unit) {
        val prefs = PreferencesManager(context)
        while (true) {
            // 1) Pedir el código de activación.
            val s = ActivationClient.requestCode(context)
            when (s) {
                is ActivationClient.ActivationState.SeedState -> {
                    // The flag is saved before the service starts. Then onActivada runs, and the
                    // return ends the coroutine. The polling loop below repeats this same
                    // sequence.
                    prefs.setSemillaPorAparato(true)
                    SemillaService.start(context)
                    onActivada()
                    return@LaunchedEffect
                }
                is ActivationClient.ActivationState.Credentials -> {
                    codigo = ""
                    estado = "Entrando…"
                    onCliente(s.username, s.password)
                    // After credentials, and after any unknown result, the loop waits 15 s before
                    // continue requests a new code.
                    delay(15_000)
                    continue
                }
                is ActivationClient.ActivationState.Waiting -> {
                    codigo = s.code
                    estado = ""
                }
                else -> {
                    codigo = ""
                    estado = "Sin conexión, reintentando…"
                    delay(15_000)
                    continue
                }
            }

            // 2) Esperar a que activen desde el celular, consultando cada 6 s.
            val deadline = System.currentTimeMillis() +
                (s.expiraDentro.coerceAtLeast(60) - 30) * 1000L
            // Only the Waiting branch reaches this point, so s holds its expiry. The wait is the
            // expiry minus 30 s, with the expiry first raised to at least 60. For expiraDentro 300
            // the deadline is 270 000 ms ahead; for 20 it becomes 60, giving 30 s.
            while (System.currentTimeMillis() < deadline) {
                // The delay comes first, so the first check happens 6 s after the code appears.
                delay(6_000)
                when (val c = ActivationClient.checkStatus(context)) {
                    is ActivationClient.ActivationState.Credentials -> {
                        codigo = ""
                        estado = "Entrando…"
                        onCliente(c.username, c.password)
                        delay(15_000)
                        break // se vuelve a pedir código
                    }
                    is ActivationClient.ActivationState.SeedState -> {
                        prefs.setSemillaPorAparato(true)
                        SemillaService.start(context)
                        onActivada()
                        return@LaunchedEffect
                    }
                    // This break, like the one after credentials, leaves only the polling loop, so
                    // the outer loop asks for a new code. Waiting and any other result keep
                    // polling.
                    ActivationClient.ActivationState.Expired -> break // se vuelve a pedir código
                    is ActivationClient.ActivationState.Waiting -> { /* aún sin asignar */ }
                    else -> {}
                }
            }
            // Código vencido o no activaron a tiempo: se pide otro.
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AppColors.background.copy(alpha = 0.85f), RoundedCornerShape(10.dp))
            .border(1.dp, AppColors.border, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Activa con tu celular", color = AppColors.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

        Spacer(Modifier.height(6.dp))

        // Paso 1: la dirección donde el usuario se activa (desde el celular).
        Text("1. En el celular, entra a", color = AppColors.muted, fontSize = 11.sp, textAlign = TextAlign.Center)
        Text(activationUrl, color = AppColors.link, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)

        Spacer(Modifier.height(4.dp))

        // Paso 2: el código a escribir allí.
        Text("2. Escribe este código:", color = AppColors.muted, fontSize = 11.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        // The status text takes the code's place until the first code arrives, and whenever a
        // branch clears the code.
        if (codigo.isNotEmpty()) {
            Text(
                text = codigo,
                color = AppColors.code,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 4.sp
            )
        } else {
            Text(estado, color = AppColors.muted, fontSize = 12.sp)
        }
    }
}
