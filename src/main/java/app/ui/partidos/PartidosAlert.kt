/*
 * Shows a due match reminder while the screen is resumed and, when the user asks to watch, finds
 * the match and passes its channels to onVer. A polling loop fills pendiente from
 * ReminderStore.takeDue. pendiente drives AvisoRecordatorio, whose watch action fetches the
 * schedule and then either shows a toast, calls onVer directly for a single channel, or sets
 * selecciondeCanal to open ElegirCanal. The loop takes no new reminder while either state is set.
 */
package app.ui.partidos

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.matches.MatchRepository
import app.matches.MatchRepository.ChannelEntry
import app.matches.MatchRepository.Match
import app.matches.ReminderStore
import app.matches.ReminderStore.Recordatorio
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

@Composable
fun AvisoPartidos(
    enabled: Boolean,
    onVer: (titulo: String, canales: List<ChannelEntry>) -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // Recordatorio vencido pendiente de mostrar.
    var pendiente by remember { mutableStateOf<Recordatorio?>(null) }
    var selecciondeCanal by remember { mutableStateOf<Match?>(null) }

    // Keyed on enabled, so turning it off cancels the running loop and turning it on again
    // restarts it with the initial delay.
    LaunchedEffect(enabled) {
        if (!enabled) return@LaunchedEffect
        // repeatOnLifecycle cancels the block when the lifecycle drops below RESUMED and restarts
        // it on resume, so the 3-second wait happens again after every resume.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Espera inicial y luego una revisión cada 30 segundos.
            delay(3_000)
            while (true) {
                // Because this is checked on every pass, takeDue is never called while a reminder
                // or a channel choice is still open.
                if (pendiente == null && selecciondeCanal == null) {
                    val due = ReminderStore.takeDue(context)
                    if (due != null) pendiente = due
                }
                delay(30_000)
            }
        }
    }

    // Setting pendiente to null in either callback hides this dialog and lets the polling loop
    // take the next reminder on a later pass.
    pendiente?.let { reminder ->
        AvisoRecordatorio(
            recordatorio = reminder,
            onVer = {
                pendiente = null
                showToast(context, "Buscando la transmisión…")
                scope.launch {
                    // runCatching turns an exception from either fetch into the onFailure branch,
                    // so a failed load shows a toast instead of ending the coroutine with an
                    // error.
                    runCatching {
                        // Si no aparece en la agenda por defecto, se consulta
                        // la de fechaParaOffset(1).
                        val matches = MatchRepository.obtenerPartidos()
                        // The second fetch runs only when the first list has no match with the
                        // reminder's id.
                        matches.find { it.id == reminder.id }
                            ?: MatchRepository
                                .obtenerPartidos(MatchRepository.fechaParaOffset(1))
                                .find { it.id == reminder.id }
                    }
                        .onSuccess { match ->
                            when {
                                // The null case is tested first so that the later branches can
                                // read match.channels.
                                match == null ->
                                    showToast(context, "El partido ya no está en la agenda")
                                match.channels.isEmpty() ->
                                    showToast(context, "Este partido no tiene transmisión asignada")
                                // Con más de un canal se pide elegir uno.
                                match.channels.size == 1 ->
                                    onVer(match.displayName, match.channels)
                                else -> selecciondeCanal = match
                            }
                        }
                        .onFailure {
                            showToast(context, "No se pudo cargar la agenda")
                        }
                }
            },
            onCerrar = { pendiente = null },
        )
    }

    // selecciondeCanal is cleared before onVer runs, so the chooser closes whatever the callback
    // does.
    selecciondeCanal?.let { match ->
        ElegirCanal(
            partido = match,
            onElegir = { canal ->
                selecciondeCanal = null
                // El elegido primero; el orden de los demás no cambia.
                onVer(match.displayName, buildList {
                    add(canal)
                    // filter drops every entry equal to canal, including duplicates. For example,
                    // with channels [A, B, C] and B chosen, onVer receives [B, A, C].
                    addAll(match.channels.filter { it != canal })
                })
            },
            onCerrar = { selecciondeCanal = null },
        )
    }
}
