/*
 * The settings screen: the player (renderer) for channels, movies and series, saved through
 * PreferencesManager.saveSettings; the per-device seed mode (semillaPorAparato); parental control for
 * the signed-in user (guardarParentalDe), turned on with a new PIN and off only with that PIN; and the
 * update check, which runs UpdateInstaller.checkAndInstallUpdate and shows its status text. onClose leaves.
 */
package app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.modifiers.focoInicial
import app.ui.modifiers.resaltarFoco
import app.ui.theme.AppColors
import com.melvenia.app.data.AppRepository
import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.UpdateInstaller
import com.melvenia.app.data.preferences.PreferencesManager
import kotlinx.coroutines.launch

/**
 * Renders every settings section in one scrolling column; changes are written through coroutines
 * launched in scope, and the screen reads them back from AppSettings, the PreferencesManager flows
 * or UpdateInstaller.statusFlow.
 */
@Composable
fun SettingsScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one PreferencesManager for the life of this composition instead of building a
    // new one on each recomposition.
    val prefs = remember { PreferencesManager(context) }
    val scope = rememberCoroutineScope()
    // The system back press and the arrow button both call onClose, so the screen is left the same
    // way either way.
    BackHandler(onBack = onClose)

    // The three renderer choices are read from AppSettings only once, on first composition; after
    // that they live in these local states and reach storage only through guardar().
    var canales by remember { mutableStateOf(AppSettings.playerRendererChannels) }
    var peliculas by remember { mutableStateOf(AppSettings.playerRendererMovies) }
    var series by remember { mutableStateOf(AppSettings.playerRendererSeries) }
    // With initial = false the switch shows off until the flow delivers the stored value.
    val semilla by prefs.semillaPorAparatoFlow.collectAsState(initial = false)
    val estado by UpdateInstaller.statusFlow.collectAsState()
    var buscando by remember { mutableStateOf(false) }
    // The parental status text, the PIN label and the button text all follow this state, so they
    // change only when parentalActivo emits, not at the moment the button is clicked.
    val parental by AppSettings.parentalActivo.collectAsState()
    var pin by remember { mutableStateOf("") }
    // An empty errorPin means no message is shown; any edit to the PIN field clears it.
    var errorPin by remember { mutableStateOf("") }

    // Cada cambio de reproductor se guarda enseguida (y queda en AppSettings).
    fun guardar() = scope.launch { prefs.saveSettings(canales, peliculas, series) }

    Column(
        Modifier.fillMaxSize().background(AppColors.backgroundColor()).padding(24.dp).verticalScroll(rememberScrollState())
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, modifier = Modifier.resaltarFoco().focoInicial()) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás", tint = AppColors.iconTintColor())
            }
            Text("Ajustes", color = AppColors.titleColor(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        Text("Reproductor", color = AppColors.accentSoft(), fontWeight = FontWeight.SemiBold)
        // The new value is assigned before guardar() is called, so the save launched there reads
        // the choice just made.
        FilaReproductor("Canales", canales) { canales = it; guardar() }
        FilaReproductor("Películas", peliculas) { peliculas = it; guardar() }
        FilaReproductor("Series", series) { series = it; guardar() }

        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Modo semilla en este aparato", color = AppColors.textPrimary(), modifier = Modifier.weight(1f))
            // The switch shows the stored value; a toggle only calls setSemillaPorAparato, and the
            // switch moves once semillaPorAparatoFlow emits the new value.
            Switch(
                checked = semilla,
                onCheckedChange = { si -> scope.launch { prefs.setSemillaPorAparato(si) } },
                modifier = Modifier.resaltarFoco(),
            )
        }

        Spacer(Modifier.height(16.dp))
        Text("Control parental", color = AppColors.accentSoft(), fontWeight = FontWeight.SemiBold)
        Text(
            if (parental) "Activo: se ocultan las categorías de adultos" else "Apagado",
            color = AppColors.textSecondary(), fontSize = 13.sp
        )
        OutlinedTextField(
            value = pin,
            onValueChange = { pin = it; errorPin = "" },
            label = { Text(if (parental) "PIN para desactivarlo" else "PIN nuevo") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        // If there is no signed-in user, the let block is skipped: nothing is saved, no error is
        // shown and the PIN stays in the field.
        Button(
            onClick = {
                // Se prende con un PIN nuevo; se apaga solo con el PIN guardado.
                when {
                    // An empty PIN is refused both when turning the control on and when turning it
                    // off. Example: with parental on and a saved PIN of 1234, typing 1243 shows
                    // the error and saves nothing, while typing 1234 goes on to save with activo =
                    // false.
                    pin.isEmpty() -> errorPin = "Escribe un PIN"
                    parental && pin != AppSettings.parentalPin -> errorPin = "PIN incorrecto"
                    else -> AppRepository.getUsuarioActual()?.let { usuario ->
                        val activo = !parental
                        // The PIN and the new state are copied into locals because pin is cleared
                        // on the next line, before the launched coroutine runs, so the coroutine
                        // would otherwise read an empty PIN.
                        val elegido = pin
                        scope.launch { prefs.guardarParentalDe(usuario, activo, elegido) }
                        pin = ""
                    }
                }
            },
            modifier = Modifier.resaltarFoco(),
        ) { Text(if (parental) "Desactivar control parental" else "Activar control parental") }
        // The error line takes space only while a message is set.
        if (errorPin.isNotEmpty()) Text(errorPin, color = AppColors.error(), fontSize = 12.sp)

        Spacer(Modifier.height(16.dp))
        Text("Actualización", color = AppColors.accentSoft(), fontWeight = FontWeight.SemiBold)
        // Example: with version 0.3.9 installed, updateAvailable set and 0.3.10 as the latest,
        // this reads "Versión instalada v0.3.9 · disponible v0.3.10".
        Text(
            "Versión instalada v${AppSettings.VERSION_NAME}" +
                if (AppSettings.updateAvailable) " · disponible v${AppSettings.latestVersionAvailable}" else "",
            color = AppColors.textSecondary(), fontSize = 13.sp
        )
        Spacer(Modifier.height(8.dp))
        // buscando disables the button during the check. The finally block resets it even when
        // checkAndInstallUpdate throws or the scope is cancelled, so the button cannot stay stuck
        // on "Buscando…".
        Button(
            onClick = {
                buscando = true
                scope.launch { try { UpdateInstaller.checkAndInstallUpdate(context.applicationContext) } finally { buscando = false } }
            },
            enabled = !buscando,
            modifier = Modifier.resaltarFoco(),
        ) { Text(if (buscando) "Buscando…" else "Buscar actualización") }
        // Whatever status UpdateInstaller last published is shown here, and nothing is shown while
        // the text is empty.
        if (estado.isNotEmpty()) Text(estado, color = AppColors.statusColor(), fontSize = 12.sp)
        // This is checked on every composition. While the app may not install packages, a button
        // opens the system setting that grants that permission.
        if (!UpdateInstaller.canInstallPackages(context)) {
            Button(onClick = { UpdateInstaller.openUnknownSourcesSettings(context) }, modifier = Modifier.resaltarFoco()) {
                Text("Permitir instalar actualizaciones")
            }
        }
    }
}

/** Una fila con las dos opciones de reproductor para un tipo de contenido. */
@Composable
private fun FilaReproductor(titulo: String, valor: String, onElegir: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 4.dp)) {
        Text(titulo, color = AppColors.textPrimary(), modifier = Modifier.width(120.dp))
        // Each chip is selected only when valor equals its constant, so a stored value that
        // matches neither constant leaves both chips unselected until one is picked.
        FilterChip(
            selected = valor == AppSettings.RENDERER_DEFAULT,
            onClick = { onElegir(AppSettings.RENDERER_DEFAULT) },
            label = { Text("ExoPlayer") },
            modifier = Modifier.resaltarFoco(),
        )
        Spacer(Modifier.width(8.dp))
        FilterChip(
            selected = valor == AppSettings.RENDERER_NATIVE,
            onClick = { onElegir(AppSettings.RENDERER_NATIVE) },
            label = { Text("Nativo") },
            modifier = Modifier.resaltarFoco(),
        )
    }
}
