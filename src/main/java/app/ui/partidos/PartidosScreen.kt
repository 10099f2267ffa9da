/*
 * Renders the match schedule screen as a Compose UI and routes each tap to playback, a channel
 * picker or a reminder toggle. PartidosScreen reads state from PartidosViewModel and reminders
 * from ReminderStore, then hands the matches to Lista, which builds one section per state and one
 * Fila row per match. A tap on a row goes to elegir: upcoming matches open the reminder dialog,
 * and any other match goes to openMatch. openMatch either plays the only channel or opens the
 * channel picker. Every picker shares DialogoOpciones, and every time on screen is formatted in
 * the La Paz zone.
 */
package app.ui.partidos

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.matches.MatchRepository.ChannelEntry
import app.matches.MatchRepository.Match
import app.matches.MatchRepository.MatchState
import app.matches.ReminderStore
import app.matches.ReminderStore.Recordatorio
import app.ui.modifiers.focoCuando
import app.ui.modifiers.modoMando
import app.ui.modifiers.resaltarFoco
import app.ui.theme.AppColors
import app.ui.theme.AppDrawables
import com.melvenia.app.ui.partidos.PartidosViewModel
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Horas y fechas siempre en hora de Bolivia (UTC-4).
private val localeBolivia = Locale("es", "BO")
private val timeZoneLaPaz = TimeZone.getTimeZone("America/La_Paz")

/**
 * Builds a new formatter on each call with the fixed Bolivian locale and zone, so no formatter
 * instance is ever shared between calls.
 */
private fun createDateFormat(patron: String): SimpleDateFormat =
    SimpleDateFormat(patron, localeBolivia).apply { timeZone = timeZoneLaPaz }

/**
 * Converts epoch millis to a 24-hour clock in La Paz time whatever the device zone is, e.g. a
 * start of 00:30 UTC shows as 20:30.
 */
private fun formatTime(millis: Long): String = createDateFormat("HH:mm").format(Date(millis))

// Ej.: "Domingo 21 de junio".
private fun formatDayTitle(day: Int): String {
    // Adds whole 24-hour periods to the current instant, so day 0 is today and day 1 is the same
    // moment tomorrow, both read in the La Paz zone.
    val date = Date(System.currentTimeMillis() + day * 86_400_000L)
    val dayName = createDateFormat("EEEE d 'de' MMMM").format(date)
    // The es-BO pattern yields a lowercase weekday name, so only the first character is uppercased
    // to get the capitalised title.
    return dayName.replaceFirstChar { it.toString().uppercase(Locale.ROOT) }
}

/** Agenda de partidos: lista agrupada EN VIVO / PRÓXIMOS / TERMINADOS sobre una
 *  imagen de fondo. Si un partido tiene varios canales, un diálogo elige cuál. */
@Composable
fun PartidosScreen(
    onBack: () -> Unit,
    onVer: (titulo: String, canales: List<ChannelEntry>) -> Unit,
    model: PartidosViewModel = viewModel(),
) {
    // The lifecycle-aware collection stops reading the view model's state while the screen is not
    // at least started.
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Partido cuyo diálogo de canal está abierto; null si no hay diálogo.
    val elegirCanal = remember { mutableStateOf<Match?>(null) }
    // Partido próximo tocado: se le puede poner recordatorio o ver ya.
    val proximoOpciones = remember { mutableStateOf<Match?>(null) }
    // Read once here and used both to choose which row receives focus and to decide whether the
    // header takes focus.
    val modoMando = modoMando()

    // Hardware back is routed to the same callback as the arrow in the header.
    BackHandler(onBack = onBack)

    // Tic cada 30 s.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this loop runs for as long as the screen stays in composition and is
        // cancelled when it leaves.
        while (true) { delay(30_000); model.tic() }
    }
    // Recarga silenciosa cada 2 min; se reinicia al cambiar de día.
    val dia = state.day
    // Keyed on the selected day, so switching between today and tomorrow cancels the running loop
    // and restarts the two-minute wait from zero.
    LaunchedEffect(dia) {
        while (true) { delay(120_000); model.cargar(forzar = true) }
    }

    // Started once when the screen enters composition; the reminder flow below is read whether or
    // not loading has finished.
    LaunchedEffect(Unit) { ReminderStore.ensureLoaded(context) }
    val recordatorios by ReminderStore.remindersFlow.collectAsStateWithLifecycle()
    // Rows test membership with their match id, so a row counts as reminded when a reminder's
    // id equals that match id.
    val recordados = recordatorios.map { it.id }.toHashSet()
    // Partido a enfocar: el último abierto o, si no está, el primero de la lista.
    val focoId = state.matches.firstOrNull { it.id == model.ultimoAbierto }?.id
        ?: state.matches.firstOrNull()?.id

    Box(Modifier.fillMaxSize()) {
        // Imagen de fondo.
        Image(
            painter = painterResource(AppDrawables.partidosBackdrop),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Translucent overlay that goes from 75% to 94% opacity from top to bottom, darkening the
        // backdrop most behind the lower rows.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    listOf(AppColors.backdrop().copy(alpha = 0.75f), AppColors.backdrop().copy(alpha = 0.94f)),
                ),
            ),
        )

        // The header sits at the top, and the box below takes all the remaining height through
        // weight(1f).
        Column(Modifier.fillMaxSize().padding(horizontal = 28.dp)) {
            // Encabezado con el selector de día.
            Encabezado(
                diaSeleccionado = state.day,
                onBack = onBack,
                onDia = { model.elegirDia(it) },
                modoMando = modoMando && state.matches.isEmpty() && !state.loading,
            )
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // The branch order matters: the spinner and the error show only while the list is
                // empty, so a silent reload or a failed refresh keeps the rows already loaded on
                // screen.
                when {
                    state.loading && state.matches.isEmpty() ->
                        CircularProgressIndicator(Modifier.align(Alignment.Center), color = AppColors.brand())
                    state.error != null && state.matches.isEmpty() ->
                        Aviso(state.error!!, "Reintentar") { model.cargar() }
                    state.matches.isNotEmpty() -> Lista(
                        partidos = state.matches,
                        ahora = state.now,
                        recordados = recordados,
                        seleccionadoId = if (modoMando) focoId else null,
                        onElegir = { p -> elegir(proximoOpciones, context, model, onVer, elegirCanal, p) },
                    )
                    else -> Aviso(
                        if (state.day == 0) "Hoy no hay partidos en la agenda"
                        else "Mañana todavía no hay partidos en la agenda",
                    )
                }
            }
        }
    }

    // Elegir el canal del partido.
    elegirCanal.value?.let { partido ->
        ElegirCanal(partido, onElegir = { canal ->
                elegirCanal.value = null
                selectChannel(model, onVer, partido, canal)
            }, onCerrar = { elegirCanal.value = null })
    }
    // Partido próximo: ponerle recordatorio o verlo ya.
    proximoOpciones.value?.let { partido ->
        val recordado = recordados.contains(partido.id)
        // Positional callbacks in order: toggle the reminder, watch now, close. Each one first
        // clears the dialog state so the dialog leaves the composition.
        OpcionesProximo(partido, recordado, {
            proximoOpciones.value = null
            // The returned flag shows whether the reminder is now active, and it chooses which
            // toast is shown.
            val activo = ReminderStore.toggle(context, partido)
            Toast.makeText(
                context,
                if (activo) "Te aviso cuando empiece (con la app abierta)" else "Recordatorio quitado",
                Toast.LENGTH_SHORT,
            ).show()
        }, {
            proximoOpciones.value = null
            // The options dialog is cleared before openMatch runs, so a channel picker opened from
            // here is the only dialog showing.
            openMatch(context, model, onVer, elegirCanal, partido)
        }, { proximoOpciones.value = null })
    }
}

/**
 * Remembers the match so focus returns to its row when the screen comes back, and puts the chosen
 * channel first. For example, choosing B from [A, B, C] passes [B, A, C]. The filter drops every
 * entry equal to the chosen one, so a duplicate of it is not passed twice.
 */
private fun selectChannel(
    model: PartidosViewModel,
    onVer: (String, List<ChannelEntry>) -> Unit,
    partido: Match,
    canal: ChannelEntry,
) {
    model.ultimoAbierto = partido.id
    onVer(partido.displayName, listOf(canal) + partido.channels.filter { it != canal })
}

/**
 * Routes a row tap. abrirPartido is the upcoming-options dialog state and elegirCanal is the
 * channel-picker state, so at most one of them is set by a single tap.
 */
private fun elegir(
    abrirPartido: MutableState<Match?>,
    context: Context,
    model: PartidosViewModel,
    onVer: (String, List<ChannelEntry>) -> Unit,
    elegirCanal: MutableState<Match?>,
    partido: Match,
) {
    // Próximo: opciones (recordatorio / ver ya). Los demás: ver directo o elegir canal.
    if (partido.state == MatchState.PROXIMO) abrirPartido.value = partido
    else openMatch(context, model, onVer, elegirCanal, partido)
}

/**
 * Centered message for empty and error states. The button appears only when a label is passed, and
 * it asks for focus only in remote mode.
 */
@Composable
private fun Aviso(mensaje: String, boton: String? = null, onClick: () -> Unit = {}) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.SportsSoccer, contentDescription = null, tint = AppColors.textDim(), modifier = Modifier.size(40.dp))
        Spacer(Modifier.height(10.dp))
        Text(mensaje, color = AppColors.textSecondary(), fontSize = 14.sp, textAlign = TextAlign.Center)
        if (boton != null) {
            Spacer(Modifier.height(14.dp))
            Button(
                onClick = onClick,
                modifier = Modifier
                    .focoCuando(modoMando())
                    .resaltarFoco(AppColors.focus(), RoundedCornerShape(8.dp)),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.surface()),
            ) { Text(boton, color = AppColors.textPrimary()) }
        }
    }
}

/**
 * Within each section, groupBy keeps the incoming order of the matches, while the sections
 * themselves follow the declaration order of MatchState.
 */
@Composable
private fun Lista(
    partidos: List<Match>,
    ahora: Long,
    recordados: Set<String>,
    seleccionadoId: String?,
    onElegir: (Match) -> Unit,
) {
    // Agrupado por estado; una sección por cada estado que tenga partidos.
    val grupos = partidos.groupBy { it.state }
    LazyColumn(
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // States with no matches are skipped, so no empty header is drawn.
        for (estado in MatchState.values()) {
            val lista = grupos[estado].orEmpty()
            if (lista.isEmpty()) continue
            // Header keys are prefixed with "t-" to keep them apart from match ids. LazyColumn
            // needs every key in the list to be unique, so a repeated match id would make it
            // throw.
            item(key = "t-$estado") { Seccion(estado, lista.size) }
            items(lista, key = { it.id }) { partido ->
                Fila(
                    partido = partido,
                    ahora = ahora,
                    recordado = partido.id in recordados,
                    seleccionado = partido.id == seleccionadoId,
                    onClick = { onElegir(partido) },
                )
            }
        }
    }
}

/**
 * Picks the playback path from the number of channels: zero shows a toast, one plays at once, and
 * two or more set elegirCanal so the picker dialog composes.
 */
private fun openMatch(
    context: Context,
    model: PartidosViewModel,
    onVer: (String, List<ChannelEntry>) -> Unit,
    elegirCanal: MutableState<Match?>,
    partido: Match,
) {
    when {
        // Sin canales: nada que abrir.
        partido.channels.isEmpty() -> Toast.makeText(
            context, "Este partido no tiene transmisión asignada", Toast.LENGTH_SHORT,
        ).show()
        partido.channels.size == 1 -> selectChannel(model, onVer, partido, partido.channels.first())
        // Más de un canal: elegir cuál.
        else -> elegirCanal.value = partido
    }
}

/**
 * Options for an upcoming match. The first entry is always the reminder toggle, and it gets the
 * dialog's initial focus.
 */
@Composable
private fun OpcionesProximo(
    partido: Match,
    recordado: Boolean,
    onToggle: () -> Unit,
    onVer: () -> Unit,
    onCerrar: () -> Unit,
) {
    // The toggle label and icon follow the current reminder state. "Ver ahora" is added only when
    // there is at least one channel, so a match without a broadcast offers just the toggle.
    val opciones = buildList {
        if (recordado) add(ChoiceItem("Quitar el recordatorio", Icons.Filled.NotificationsOff, AppColors.textSecondary(), onToggle))
        else add(ChoiceItem("Recordarme cuando empiece", Icons.Filled.NotificationsActive, AppColors.reminder(), onToggle))
        if (partido.channels.isNotEmpty()) {
            add(ChoiceItem("Ver ahora", Icons.Filled.PlayArrow, onSelect = onVer))
        }
    }
    DialogoOpciones(
        titulo = partido.displayName,
        pregunta = "Empieza a las ${formatTime(partido.startMillis)}",
        opciones = opciones,
        onCerrar = onCerrar,
    )
}

// Diálogo de recordatorio.
@Composable
fun AvisoRecordatorio(recordatorio: Recordatorio, onVer: () -> Unit, onCerrar: () -> Unit) {
    // Pasados 5 minutos del inicio se avisa como ya empezado.
    val yaEmpezo = System.currentTimeMillis() > recordatorio.inicioMs + 300_000L
    // Up to five minutes after the start the title still reads "Empieza"; after that it reads "Ya
    // empezó".
    val titulo = (if (yaEmpezo) "Ya empezó " else "Empieza ") + recordatorio.titulo
    // The Close button is hidden because "Después" already calls onCerrar, and a dismiss from
    // outside or from back calls it too.
    DialogoOpciones(
        titulo = titulo,
        pregunta = "Partido de las ${formatTime(recordatorio.inicioMs)}",
        opciones = listOf(
            ChoiceItem("Verlo ahora", Icons.Filled.PlayArrow, onSelect = onVer),
            ChoiceItem("Después", Icons.Filled.Close, AppColors.textSecondary(), onCerrar),
        ),
        onCerrar = onCerrar,
        mostrarCerrar = false,
    )
}

/**
 * Shared option dialog. Each option is a full-width clickable row, and the first row requests
 * focus so remote users land on it. The confirm slot is empty when mostrarCerrar is false.
 */
@Composable
fun DialogoOpciones(
    titulo: String,
    pregunta: String,
    opciones: List<ChoiceItem>,
    onCerrar: () -> Unit,
    mostrarCerrar: Boolean = true,
) {
    AlertDialog(
        onDismissRequest = onCerrar,
        confirmButton = {
            if (mostrarCerrar) {
                TextButton(
                    onClick = onCerrar,
                    modifier = Modifier.resaltarFoco(AppColors.focus()),
                ) { Text("Cerrar", color = AppColors.textSecondary()) }
            }
        },
        title = {
            Text(titulo, color = AppColors.textPrimary(), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(pregunta, color = AppColors.textSecondary(), fontSize = 13.sp)
                opciones.forEachIndexed { i, opcion ->
                    val forma = RoundedCornerShape(8.dp)
                    // The modifier order matters: the shape is clipped before the background and
                    // the focus highlight are drawn, and padding comes after clickable so the
                    // whole row, padding included, responds to taps.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            // La primera opción toma el foco al abrir.
                            .then(if (i == 0) Modifier.focoCuando(true) else Modifier)
                            .clip(forma)
                            .background(AppColors.surface())
                            .resaltarFoco(AppColors.focus(), forma, escalar = true)
                            .clickable(onClick = opcion.onSelect)
                            .padding(horizontal = 14.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon tint comes from ChoiceItem, so the reminder and secondary
                        // options stand out by colour.
                        Icon(opcion.icon, contentDescription = null, tint = opcion.color, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            opcion.label,
                            color = AppColors.textPrimary(),
                            fontSize = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        },
        containerColor = AppColors.surfaceRaised(),
    )
}

/**
 * Makes one option per channel in list order. The chosen entry is passed back through onElegir,
 * and clearing the dialog is left to the caller.
 */
@Composable
fun ElegirCanal(partido: Match, onElegir: (ChannelEntry) -> Unit, onCerrar: () -> Unit) {
    DialogoOpciones(
        titulo = partido.displayName,
        pregunta = "¿Por qué canal?",
        opciones = partido.channels.map { canal ->
            ChoiceItem(
                canal.label,
                Icons.Filled.PlayArrow,
                onSelect = { onElegir(canal) },
            )
        },
        onCerrar = onCerrar,
    )
}

@Composable
private fun Encabezado(
    diaSeleccionado: Int,
    onBack: () -> Unit,
    onDia: (Int) -> Unit,
    modoMando: Boolean,
) {
    Row(
        Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button has no content description; it draws a circular highlight when focused.
        IconButton(
            onClick = onBack,
            modifier = Modifier.resaltarFoco(forma = CircleShape),
        ) { Icon(Icons.Filled.ArrowBack, contentDescription = null, tint = AppColors.textPrimary()) }
        Spacer(Modifier.width(6.dp))
        Box(
            Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(AppColors.accentSoft().copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.SportsSoccer, contentDescription = null, tint = AppColors.accentSoft(), modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(10.dp))
        Column {
            Text("PARTIDOS", color = AppColors.textPrimary(), fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            // The subtitle shows the date of the selected day offset, not the chip's label.
            Text(formatDayTitle(diaSeleccionado), color = AppColors.textSecondary(), fontSize = 11.sp)
        }
        Spacer(Modifier.weight(1f))
        // The chip index is the day offset sent to onDia, so "Hoy" is 0 and "Mañana" is 1. Only
        // the first chip can request focus.
        listOf("Hoy", "Mañana").forEachIndexed { i, rotulo ->
            val activo = i == diaSeleccionado
            Box(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .then(if (i == 0) Modifier.focoCuando(modoMando) else Modifier)
                    .clip(RoundedCornerShape(18.dp))
                    .background(if (activo) AppColors.brand() else AppColors.surface().copy(alpha = 0.85f))
                    .resaltarFoco(AppColors.focus(), RoundedCornerShape(18.dp))
                    .clickable { onDia(i) }
                    .padding(horizontal = 18.dp, vertical = 7.dp),
            ) {
                Text(rotulo, color = if (activo) Color.White else AppColors.textSecondary(), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
private fun Seccion(estado: MatchState, cantidad: Int) {
    // The when covers each state with no else branch, so adding a value to MatchState makes this
    // fail to compile until it is handled here.
    val (color, titulo) = when (estado) {
        MatchState.EN_VIVO -> AppColors.live() to "EN VIVO"
        MatchState.PROXIMO -> AppColors.brand() to "PRÓXIMOS"
        MatchState.TERMINADO -> AppColors.textSecondary() to "TERMINADOS"
    }
    Row(Modifier.padding(start = 4.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(8.dp))
        Text(titulo, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
        Spacer(Modifier.width(6.dp))
        Text(cantidad.toString(), color = AppColors.textDim(), fontSize = 12.sp)
    }
}

/** [Seccion] y [Fila] con los nombres que usan ListHeaderItem e ItemContent. */
@Composable
internal fun showSection(estado: MatchState, cantidad: Int) = Seccion(estado, cantidad)

@Composable
internal fun showFila(partido: Match, ahora: Long, recordado: Boolean, selected: Boolean, onClick: () -> Unit) =
    Fila(partido, ahora, recordado, selected, onClick)

/**
 * One fixed-height row with four columns of fixed widths, 118, 160 and 150 dp, around a teams area
 * that takes the remaining width. Focus is requested when seleccionado is true, so the focused row
 * follows focoId in PartidosScreen.
 */
@Composable
private fun Fila(
    partido: Match,
    ahora: Long,
    recordado: Boolean,
    seleccionado: Boolean,
    onClick: () -> Unit,
) {
    val forma = RoundedCornerShape(10.dp)
    val colorAcento = when (partido.state) {
        MatchState.EN_VIVO -> AppColors.live()
        MatchState.PROXIMO -> AppColors.brand()
        MatchState.TERMINADO -> AppColors.textDim()
    }
    val terminado = partido.state == MatchState.TERMINADO
    // The "Te aviso" label shows only for upcoming matches; a reminded match that is live or
    // finished shows its normal status instead.
    val avisa = recordado && partido.state == MatchState.PROXIMO

    Row(
        Modifier
            .fillMaxWidth()
            .height(66.dp)
            .focoCuando(seleccionado)
            .clip(forma)
            .background(Brush.horizontalGradient(listOf(AppColors.surface().copy(alpha = 0.92f), AppColors.surfaceRaised().copy(alpha = 0.85f))))
            .resaltarFoco(AppColors.focus(), forma, 2.dp, true)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Barra de acento.
        Box(Modifier.width(4.dp).fillMaxHeight().background(colorAcento))
        // Hora + estado.
        Column(Modifier.width(118.dp).padding(start = 14.dp)) {
            Text(
                formatTime(partido.startMillis),
                color = if (terminado) AppColors.textSecondary() else AppColors.textPrimary(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            // Colour priority: live red wins over the reminder colour, and everything else uses
            // the secondary colour.
            Text(
                text = if (avisa) "● Te aviso" else matchStatusText(partido, ahora),
                color = when {
                    partido.state == MatchState.EN_VIVO -> AppColors.live()
                    avisa -> AppColors.reminder()
                    else -> AppColors.textSecondary()
                },
                fontSize = 11.sp,
                fontWeight = if (partido.state == MatchState.EN_VIVO || avisa) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Liga.
        Row(Modifier.width(160.dp), verticalAlignment = Alignment.CenterVertically) {
            // The league logo and its spacer are drawn only when a logo URL exists; otherwise the
            // name starts at the left edge.
            partido.leagueLogo?.let {
                AsyncImage(it, contentDescription = null, modifier = Modifier.size(22.dp))
                Spacer(Modifier.width(8.dp))
            }
            Text(
                partido.league,
                color = AppColors.textSecondary(),
                fontSize = 12.sp,
                lineHeight = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Enfrentamiento.
        if (partido.isTbd) {
            // For a match whose teams are not set yet, only homeTeam is shown, centered across the
            // whole teams area, with no crests or score.
            Text(
                partido.homeTeam,
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                color = AppColors.textPrimary(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    partido.homeTeam,
                    modifier = Modifier.weight(1f),
                    color = AppColors.textPrimary(),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Escudo(partido.homeLogo, partido.homeTeam)
                Box(Modifier.width(64.dp), contentAlignment = Alignment.Center) {
                    // The score appears only for matches that are not isOwn, have already started
                    // or finished, and carry both goal counts. If either count is null, "vs" is
                    // shown instead.
                    if (
                        !partido.isOwn && partido.state != MatchState.PROXIMO &&
                        partido.homeGoals != null && partido.awayGoals != null
                    ) {
                        Text(
                            "${partido.homeGoals} - ${partido.awayGoals}",
                            color = AppColors.textPrimary(),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Black,
                        )
                    } else {
                        Text("vs", color = AppColors.textSecondary(), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                Escudo(partido.awayLogo, partido.awayTeam)
                Text(
                    partido.awayTeam,
                    modifier = Modifier.weight(1f),
                    color = AppColors.textPrimary(),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Canales.
        val canales = partido.channels
        Row(
            Modifier.width(150.dp).padding(end = 14.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Summarises the channels: none shows "Sin transmisión", one shows its label, and two
            // or more show the count, e.g. "3 canales".
            if (canales.isEmpty()) {
                Text("Sin transmisión", color = AppColors.textDim(), fontSize = 12.sp)
            } else {
                Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = AppColors.focus(), modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text(
                    text = if (canales.size == 1) canales.first().label else "${canales.size} canales",
                    color = AppColors.focus(),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Circular crest. Without a logo it shows the first character of the trimmed name in uppercase,
 * e.g. " river" gives "R"; a blank name shows an empty circle.
 */
@Composable
private fun Escudo(logo: String?, nombre: String) {
    Box(
        Modifier.padding(horizontal = 10.dp).size(32.dp).clip(CircleShape).background(AppColors.badge().copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center,
    ) {
        if (logo != null) {
            AsyncImage(logo, contentDescription = null, modifier = Modifier.size(26.dp))
        } else {
            Text(
                nombre.trim().take(1).uppercase(Locale.ROOT),
                color = AppColors.brand(),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Texto de estado: minuto en vivo, "Empieza en 2 h 13 min", "Aplazado", etc. */
private fun matchStatusText(partido: Match, ahora: Long): String = when (partido.state) {
    // A null or zero elapsed value shows plain "EN VIVO"; a value of 67 gives "EN VIVO · 67'".
    MatchState.EN_VIVO -> {
        val minuto = partido.elapsed?.takeIf { it > 0 }
        "EN VIVO" + (minuto?.let { " · $it'" } ?: "")
    }
    MatchState.PROXIMO -> {
        // Integer division truncates toward zero, so a start less than a minute away or less than
        // a minute past gives 0 and reads "Empieza en 0 min". Only from a full minute past does it
        // read "Comenzando".
        val min = ((partido.startMillis - ahora) / 60_000L).toInt()
        when {
            min < 0 -> "Comenzando"
            min < 60 -> "Empieza en $min min"
            // Under a day the minutes are split into hours and minutes: 133 gives "En 2 h 13 min"
            // and 120 gives "En 2 h". From 1440 minutes on, the text reads "Mañana".
            min < 24 * 60 -> {
                val h = min / 60
                val m = min % 60
                if (m > 0) "En $h h $m min" else "En $h h"
            }
            else -> "Mañana"
        }
    }
    // Only the status codes "PST" and "CANC" get their own text; any other code for a finished
    // match, null included, reads "Finalizado".
    MatchState.TERMINADO -> when (partido.shortStatus) {
        "PST" -> "Aplazado"
        "CANC" -> "Cancelado"
        else -> "Finalizado"
    }
}
