/*
 * Shown instead of the whole app while UpdateManager flags a required version
 * (AppSettings.actualizacionObligatoria): it downloads and installs that version through
 * UpdateInstaller when it opens and on each retry, and shows UpdateInstaller's status text, which
 * ResultadoInstalacion also writes once the system answers. There is no way past it.
 */
package app.ui.actualizacion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.modifiers.focoInicial
import app.ui.modifiers.resaltarFoco
import app.ui.theme.AppColors
import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.UpdateInstaller

/**
 * Nothing on the screen leads anywhere else, so the only way out is a successful install. Each
 * press of Reintentar raises intento, and the keyed LaunchedEffect then starts a new download and
 * install.
 */
@Composable
fun ActualizacionObligatoriaScreen() {
    // The application context is handed to UpdateInstaller, so a running download or install is
    // not tied to the activity this screen belongs to.
    val context = LocalContext.current.applicationContext
    // Empty status text means there is nothing to report, and the status line is then left out.
    val estado by UpdateInstaller.statusFlow.collectAsState()
    // intento is used only as the effect key. It starts at 0, so the effect runs once when the
    // screen first opens.
    var intento by remember { mutableIntStateOf(0) }
    // While this is true the spinner is shown and Reintentar is disabled.
    var trabajando by remember { mutableStateOf(false) }

    // Baja e instala la versión pedida al abrir y en cada reintento.
    LaunchedEffect(intento) {
        // trabajando is set inside the effect, so it always matches the attempt that is running.
        trabajando = true
        // The finally block clears trabajando even if checkAndInstallUpdate throws or the effect
        // is cancelled. Without it the spinner would stay and Reintentar would stay disabled for
        // good.
        try { UpdateInstaller.checkAndInstallUpdate(context) } finally { trabajando = false }
    }

    Column(
        Modifier.fillMaxSize().background(AppColors.backgroundColor()).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("Actualización obligatoria", color = AppColors.titleColor(), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            "Para seguir usando la app hay que instalar la v${AppSettings.latestVersionAvailable} (tienes la v${AppSettings.VERSION_NAME}).",
            color = AppColors.textSecondary(), textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(16.dp))
        if (trabajando) CircularProgressIndicator(color = AppColors.accent())
        if (estado.isNotEmpty()) Text(estado, color = AppColors.statusColor(), fontSize = 13.sp)
        Spacer(Modifier.height(16.dp))
        // Reintentar is disabled while an attempt runs, so a press cannot restart the effect and
        // cancel the attempt halfway. focoInicial puts the remote's focus on this button.
        Button(
            onClick = { intento++ },
            enabled = !trabajando,
            modifier = Modifier.resaltarFoco().focoInicial(),
        ) { Text("Reintentar") }
        // This is a plain call, not an observed state. It is read again on each recomposition, for
        // example when the status text changes.
        if (!UpdateInstaller.canInstallPackages(context)) {
            Spacer(Modifier.height(8.dp))
            Button(onClick = { UpdateInstaller.openUnknownSourcesSettings(context) }, modifier = Modifier.resaltarFoco()) {
                Text("Permitir instalar actualizaciones")
            }
        }
    }
}
