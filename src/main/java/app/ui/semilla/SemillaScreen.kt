/*
 * Renders the seed-mode status screen from three observed sources: the seed state from
 * SeedManager, the update status from UpdateInstaller and a stored per-device flag read through
 * PreferencesManager. The screen counts as online when either the seed state or the stored flag
 * says per-device. That decides between a hint to remove it from the panel and a button back to
 * the main menu. One effect polls missing permissions every 1.5 s to drive a button list, and
 * another resets the seed state and calls onQuitada when the state reports removal. Fila draws
 * label/value rows and TarjetaCanal draws one card per assigned channel.
 */
package app.ui.semilla

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.matches.PermissionChecker
import app.seed.ChannelSeedState
import app.ui.modifiers.focoInicial
import app.ui.modifiers.resaltarFoco
import app.ui.theme.AppColors
import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.UpdateInstaller
import com.melvenia.app.data.p2p.SeedManager
import com.melvenia.app.data.preferences.PreferencesManager
import kotlinx.coroutines.delay

/**
 * Pantalla del modo semilla: qué tan conectado está, qué canales reparte y
 * cuánto.
 *
 * @param onSalir   acción del botón que se muestra cuando la semilla no está
 *   encendida desde el panel.
 * @param onQuitada se invoca si el panel quitó este aparato como semilla, tras
 *   resetear el estado.
 */
@Composable
fun SemillaScreen(onSalir: () -> Unit, onQuitada: () -> Unit) {
    val context = LocalContext.current
    val seed by SeedManager.state.collectAsState()
    val updateStatus by UpdateInstaller.statusFlow.collectAsState()
    // The flow is remembered so recompositions keep collecting the same flow instead of building a
    // new PreferencesManager flow and restarting collection each time.
    val perDeviceFlow = remember { PreferencesManager(context).semillaPorAparatoFlow }
    // Starts as true, so until the stored preference emits, the screen treats itself as online and
    // shows the panel hint rather than the menu button.
    val perDevice by perDeviceFlow.collectAsState(initial = true)
    // Either source is enough: the live seed state can report per-device before the stored
    // preference does, and the reverse.
    val online = seed.isPerDevice || perDevice

    // Lo que falta para que la semilla aguante sola, revisado cada 1,5 s.
    var permisos by remember { mutableStateOf(PermissionChecker.missingPermissions(context)) }
    // Keyed on Unit, the loop starts once when the screen enters composition and is cancelled when
    // it leaves; the cancellation takes effect at the delay, so the infinite loop ends with the
    // screen.
    LaunchedEffect(Unit) {
        while (true) {
            // Polling is how a permission granted on a settings screen opened by a button below is
            // noticed after the user comes back, since those screens return no result here.
            permisos = PermissionChecker.missingPermissions(context)
            delay(1500)
        }
    }
    // El diálogo de Android para los avisos: cuando el usuario lo cierra (acepta o no),
    // se vuelve a leer la lista.
    val notificationLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { permisos = PermissionChecker.missingPermissions(context) }

    // El panel la retiró: se resetea el estado y se avisa.
    LaunchedEffect(seed.isRemoved) {
        // The effect also runs on first composition and whenever removed changes back to false, so
        // this guard keeps those runs from resetting the state or calling onQuitada.
        if (seed.isRemoved) {
            SeedManager.resetState()
            onQuitada()
        }
    }

    // Padding is applied before verticalScroll, so the 40 dp margin stays fixed around the
    // scrolling content instead of scrolling with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.background)
            .padding(40.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Modo semilla",
            color = AppColors.textPrimary(),
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Este aparato baja los canales del servidor y los reparte a los ayudantes. " +
                "No hace falta tocar nada; sigue con la app cerrada y la pantalla apagada, " +
                "y vuelve solo al encender.",
            color = AppColors.textSecondary(),
            fontSize = 13.sp,
        )

        Spacer(Modifier.height(16.dp))

        // Cada permiso que falte abre su pantalla; otorgado, su botón desaparece
        // en la siguiente revisión.
        if (permisos.isNotEmpty()) {
            // The warning card exists only while at least one permission is missing; once the poll
            // returns an empty list the whole card and its trailing spacer disappear.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, AppColors.warning(), RoundedCornerShape(8.dp))
                    .background(AppColors.surface(), RoundedCornerShape(8.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Falta un paso (solo la primera vez)",
                    color = AppColors.warning(),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "Pulsa cada botón y activa el permiso en la pantalla que se abre; " +
                        "luego vuelve con Atrás.",
                    color = AppColors.textSecondary(),
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(8.dp))
                // The index is kept only to give the first button initial focus.
                permisos.forEachIndexed { index, permiso ->
                    val (etiqueta, accion) = when (permiso) {
                        "instalar" -> "Permitir instalar actualizaciones" to {
                            UpdateInstaller.openUnknownSourcesSettings(context)
                        }
                        "bateria" -> "No limitar por batería" to {
                            UpdateInstaller.openBatterySettings(context)
                        }
                        else -> "Permitir avisos" to {
                            // POST_NOTIFICATIONS is a runtime permission only from API 33
                            // (TIRAMISU), so on older versions this click launches nothing and the
                            // list is not reread through the launcher callback.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }
                        }
                    }
                    // Only the first permission button requests initial focus. The menu button
                    // further down requests it only when this list is empty, so the two never
                    // request it at the same time.
                    Button(
                        onClick = accion,
                        modifier = Modifier
                            .padding(vertical = 3.dp)
                            .resaltarFoco(shape = RoundedCornerShape(50))
                            .then(if (index == 0) Modifier.focoInicial() else Modifier),
                        colors = ButtonDefaults.buttonColors(containerColor = AppColors.buttonBackground()),
                    ) {
                        Text(etiqueta, color = AppColors.textPrimary())
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        // Aviso para TVs que no dejan quitar el límite de batería.
        val avisoTvBateria = remember {
            // Computed once when this composable enters composition. The TV hint shows only when
            // all three hold: the device is a TV, battery optimization is still on, and no battery
            // settings screen can be opened.
            UpdateInstaller.isTvDevice(context) &&
                !UpdateInstaller.isBatteryOptimizationDisabled(context) &&
                !UpdateInstaller.canOpenBatterySettings(context)
        }
        if (avisoTvBateria) {
            Text(
                text = "En la TV: que el aparato no entre en reposo (Ajustes → Sistema → " +
                    "Energía → «Nunca»). Este modelo no deja quitar el límite de batería; " +
                    "no hace falta, la semilla se vuelve a levantar sola.",
                color = AppColors.textSecondary(),
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(16.dp))
        }

        // Estado en una línea, con su color.
        val (estado, estadoColor) = when {
            // Branch order matters: an active seed that is both paused and disconnected shows the
            // pause text, because paused is tested first.
            seed.isActive && seed.isPaused -> "en pausa desde el panel" to AppColors.warning()
            seed.isActive && !seed.isConnected ->
                seed.notice.ifEmpty { "conectando…" } to AppColors.warning()
            // An inactive seed is shown as searching in warning colour when online, otherwise as
            // stopped in error colour.
            seed.isActive -> "conectada al tracker" to AppColors.success()
            else -> (if (online) "buscando la línea en el panel…" else "detenida") to
                (if (online) AppColors.warning() else AppColors.error())
        }
        Fila("Estado", estado, estadoColor)
        Fila("Nombre", seed.name)
        // An empty network shows "sin red", and the value "datos" is drawn in error colour,
        // matching the mobile-data warning row further down.
        Fila(
            "Red",
            seed.network.ifEmpty { "sin red" },
            if (seed.network == "datos") AppColors.error() else AppColors.textPrimary(),
        )

        // Resultado de la última medición; si aún no hay, solo el tope.
        val medicion = when {
            // A positive upload means a measurement exists. For example, uploadMbps 12.34, capMbps
            // 6.0 and percent 50 give "12.3 Mb/s medida, reparte hasta 6.0 (50 %)", where %%
            // prints a literal percent sign. String.format uses the default locale, so the decimal
            // separator may be a comma.
            seed.uploadMbps > 0 -> "%.1f Mb/s medida, reparte hasta %.1f (%d %%)".format(
                seed.uploadMbps, seed.capMbps, seed.percent,
            )
            else -> "sin medir, reparte hasta %.1f Mb/s".format(seed.capMbps)
        }
        Fila("Subida", medicion)
        // Cuando otros usan esta red, el reparto baja.
        if (seed.uploadFactor < 0.99) {
            Fila(
                "Casa",
                "están usando internet: reparte el %d %% de lo normal"
                    .format(Math.round(seed.uploadFactor * 100)),
                AppColors.warning(),
            )
        }
        // Priority and channel limit are shown only for an online seed that is also active.
        if (online && seed.isActive) {
            Fila("Panel", "prioridad ${seed.priority}, hasta ${seed.maxConnections} canales")
        }
        if (online) {
            // Versión instalada y estado de la última actualización.
            val estadoU = when {
                // An empty update status falls back to the self-updating text.
                updateStatus.isNotEmpty() -> " · $updateStatus"
                else -> " · se actualiza sola"
            }
            Fila("Versión", "v${AppSettings.VERSION_NAME}$estadoU")
        }
        if (seed.network == "datos") {
            Fila(
                "Aviso",
                "por datos móviles no reparte: conectar cable o WiFi",
                AppColors.error(),
            )
        }
        if (seed.notice.isNotEmpty() && seed.isConnected) {
            Fila("Aviso", seed.notice, AppColors.warning())
        }

        Spacer(Modifier.height(20.dp))
        Text("Canales", color = AppColors.textPrimary(), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))

        // With no assigned channels a single explanatory line replaces the card list.
        if (seed.channels.isEmpty()) {
            Text(
                text = "Ninguno por ahora: el tracker asigna uno cuando hay ayudantes mirándolo.",
                color = AppColors.textSecondary(),
                fontSize = 13.sp,
            )
        } else {
            seed.channels.forEach { TarjetaCanal(it) }
        }

        Spacer(Modifier.height(24.dp))
        // The online flag picks the footer: online seeds get only a hint to remove them from the
        // panel, and offline ones get the exit button with the version.
        if (online) {
            // Encendida desde el panel: se quita desde allí, sin botón aquí.
            Text(
                text = "Para dejar de usarlo como semilla, quítalo en el panel Lumora " +
                    "(Semillas → Manage Semillas).",
                color = AppColors.textDim(),
                fontSize = 11.sp,
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(
                    onClick = onSalir,
                    modifier = Modifier
                        .resaltarFoco(shape = RoundedCornerShape(50))
                        .then(if (permisos.isEmpty()) Modifier.focoInicial() else Modifier),
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.buttonBackground()),
                ) {
                    Text("Menú principal", color = AppColors.textPrimary())
                }
                Spacer(Modifier.width(16.dp))
                Text(
                    text = "v${AppSettings.VERSION_NAME}",
                    color = AppColors.textDim(),
                    fontSize = 11.sp,
                )
            }
        }
    }
}

@Composable
private fun Fila(label: String, value: String, color: Color = AppColors.textPrimary()) {
    // The fixed 110 dp label width lines values up in one column, and Top alignment keeps a
    // wrapped value starting level with its label.
    Row(
        modifier = Modifier.padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            color = AppColors.textSecondary(),
            fontSize = 14.sp,
            modifier = Modifier.width(110.dp),
        )
        Text(text = value, color = color, fontSize = 14.sp)
    }
}

@Composable
private fun TarjetaCanal(canal: ChannelSeedState) {
    // Each card is full width with its own border and surface background; the outer vertical
    // padding separates consecutive cards.
    Column(
        modifier = Modifier
            .padding(vertical = 4.dp)
            .fillMaxWidth()
            .border(1.dp, AppColors.border, RoundedCornerShape(8.dp))
            .background(AppColors.surface(), RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Canal ${canal.channel}",
            color = AppColors.accent(),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = "${canal.helpers} ayudantes en el canal · ${canal.peers} conectados a esta semilla",
            color = AppColors.textPrimary(),
            fontSize = 13.sp,
        )
        // The denied and failure segments are appended only when their counters are positive. For
        // example, denied 3 and lbFailures 0 add " · negados por tope 3" and nothing for failures.
        val negados = if (canal.denied > 0) " · negados por tope ${canal.denied}" else ""
        val fallos = if (canal.lbFailures > 0) " · fallos del servidor ${canal.lbFailures}" else ""
        Text(
            text = "Bajados ${canal.downloaded} (${canal.downloadedMb} MB) · " +
                "servidos ${canal.served} (${canal.servedMb} MB)$negados$fallos",
            color = AppColors.textSecondary(),
            fontSize = 12.sp,
        )
    }
}
