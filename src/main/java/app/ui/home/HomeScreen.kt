/*
 * Draws the home screen: a background image under a translucent gradient, a header row with logo,
 * an optional update badge, the version, and settings and logout buttons, then a row of four equal
 * cards for channels, matches, movies and series. HomeScreen owns one loading flag per card and
 * passes it down; HomeCard only displays the flag and forwards navigation and refresh clicks back
 * up. The channel, movie and series counts come from AppRepository whenever the parental setting
 * changes and again after each refresh. The match card's subtitle is built from MatchRepository on
 * first composition and again on refresh. All refresh work runs in this composition's coroutine
 * scope.
 */
package app.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melvenia.app.data.AppRepository
import com.melvenia.app.data.AppSettings
import app.matches.MatchRepository
import app.ui.modifiers.focoInicial
import app.ui.modifiers.resaltarFoco
import app.ui.theme.AppDrawables
import app.ui.theme.AppColors
import kotlinx.coroutines.launch

// ─── Pantalla principal ───

@Composable
fun HomeScreen(
    onNavigateToChannels: () -> Unit,
    onNavigateToPartidos: () -> Unit,
    onNavigateToMovies: () -> Unit,
    onNavigateToSeries: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onLogout: () -> Unit
) {
    // Coroutines launched here are cancelled when HomeScreen leaves the composition, so a refresh
    // in flight does not outlive the screen.
    val scope = rememberCoroutineScope()
    // The context is captured during composition because LocalContext cannot be read inside the
    // onRefresh lambdas, which run outside composition.
    val context = LocalContext.current

    // Estados de actualización por contenido
    var channelsLoading by remember { mutableStateOf(false) }
    // The flags are remembered without keys, so they survive recomposition but reset to false when
    // the screen is recreated. Each card has its own flag, so refreshes of different cards can run
    // at the same time.
    var moviesLoading by remember { mutableStateOf(false) }
    var seriesLoading by remember { mutableStateOf(false) }

    // Contadores: se actualizan cuando cambia el estado del parental control
    // Collection happens only while the lifecycle is at least STARTED; a change of the parental
    // flag recomposes the screen.
    val parentalActive by AppSettings.parentalActivo.collectAsStateWithLifecycle()
    // Keying remember on parentalActive throws away the stored count when the flag flips and
    // recomputes it from the filtered list. For example, 120 visible channels that drop to 90
    // under parental control show "90 canales". A count written by a refresh is kept only until
    // the next flip.
    var channelCount by remember(parentalActive) { mutableIntStateOf(AppRepository.canalesVisibles().size) }
    var movieCount   by remember(parentalActive) { mutableIntStateOf(AppRepository.peliculasVisibles().size) }
    var seriesCount  by remember(parentalActive) { mutableIntStateOf(AppRepository.seriesVisibles().size) }

    // The first agenda load below does not set this flag, so the card's refresh button stays
    // enabled while that load runs.
    var sportsLoading by remember { mutableStateOf(false) }

    // This is shown until the first fetch finishes, and it is also the fallback text when a fetch
    // fails.
    var agendaText by remember { mutableStateOf("Agenda del día") }

    // Carga inicial: agenda del día
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time the screen enters composition. runCatching
        // turns any exception from obtenerPartidos into the default text instead of leaving the
        // previous value.
        agendaText = runCatching {
            val partidos = MatchRepository.obtenerPartidos()
            // Only matches whose state is EN_VIVO are counted as live.
            val enVivo = partidos.count { it.state == MatchRepository.MatchState.EN_VIVO }
            when {
                // The branches are checked in order: empty first, then live, then the plain total.
                // For example, 5 matches with 2 live give "2 en vivo · 5 hoy", and 5 with none
                // live give "5 partidos hoy".
                partidos.isEmpty() -> "Sin partidos hoy"
                enVivo > 0 -> "$enVivo en vivo · ${partidos.size} hoy"
                else -> "${partidos.size} partidos hoy"
            }
        }.getOrDefault("Agenda del día")
    }

    // Children are drawn in declaration order: the image, then the gradient overlay, then the
    // content column on top.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

        // ── Fondo ──────────────────────────────────────────────────────────────
        Image(
            painter = painterResource(AppDrawables.homeBackground),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // The overlay runs from 65% to 90% opacity of the theme background, so the image shows
        // through more at the top than at the bottom.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            AppColors.backgroundColor().copy(alpha = 0.65f),
                            AppColors.backgroundColor().copy(alpha = 0.90f)
                        )
                    )
                )
        )

        // The header takes its natural height, the card area takes the remaining height through
        // weight(1f), and a fixed 24dp spacer closes the column.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // ── Header ─────────────────────────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Fit scales the logo to fit within the 40dp square without cropping it.
                Image(
                    painter = painterResource(AppDrawables.logo),
                    contentDescription = "Logo",
                    modifier = Modifier.size(40.dp),
                    contentScale = ContentScale.Fit
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = "MASTV P2P",
                    color = AppColors.brand(),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )

                // Badge de actualización (solo si hay una disponible)
                if (AppSettings.updateAvailable) {
                    // When the badge is present, this weighted spacer and the one after the badge
                    // split the free width equally, which places the badge between the title and
                    // the version. Without the badge, only the second spacer remains and it pushes
                    // the version and icons to the end.
                    Spacer(Modifier.weight(1f))
                    // The badge opens the same settings destination as the gear icon.
                    TextButton(
                        onClick = onNavigateToSettings,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                    ) {
                        // The amber color is fixed and does not come from AppColors, so it does
                        // not follow the theme.
                        Text(
                            text = "⬆ Actualización disponible",
                            color = Color(0xFFFFB300),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // This spacer is always present, so the version and the two icon buttons stay
                // flush against the end of the row.
                Spacer(Modifier.weight(1f))

                // Versión de la app
                Text(
                    text = "v${AppSettings.VERSION_NAME}",
                    modifier = Modifier.padding(end = 4.dp),
                    color = AppColors.subtitleColor(),
                    fontSize = 10.sp
                )

                // Configuración
                IconButton(onClick = onNavigateToSettings) {
                    Icon(
                        Icons.Default.Settings,
                        contentDescription = "Configuración",
                        tint = AppColors.iconTintColor()
                    )
                }
                // Cerrar sesión
                IconButton(onClick = onLogout) {
                    // The AutoMirrored variant flips horizontally in right-to-left layouts.
                    Icon(
                        Icons.AutoMirrored.Filled.Logout,
                        contentDescription = "Cerrar sesión",
                        tint = AppColors.iconTintColor()
                    )
                }
            }

            // ── Tarjetas ───────────────────────────────────────────────────
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // Each card has weight(1f) and the gaps are 24dp, so the four cards share the row
                // width equally after the three gaps are taken out.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // This is the only card that passes isInitialFocus, so focoInicial is applied
                    // to the channels card alone.
                    HomeCard(
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.LiveTv,
                        title = "CANALES",
                        subtitle = "$channelCount canales",
                        color = AppColors.brand(),
                        isLoading = channelsLoading,
                        onClick = onNavigateToChannels,
                        onRefresh = {
                            if (!channelsLoading) {
                                // The flag is set before launch, so both the if guard and the
                                // button's enabled state reject repeat clicks before the coroutine
                                // even starts.
                                channelsLoading = true
                                scope.launch {
                                    try {
                                        // The count is reread only after this call returns, so it
                                        // reflects the refreshed list as filtered by
                                        // canalesVisibles.
                                        AppRepository.refreshLiveContent(context)
                                        channelCount = AppRepository.canalesVisibles().size
                                    } finally {
                                        // finally clears the flag even if the refresh throws, so
                                        // the button becomes usable again. The exception itself is
                                        // not caught here.
                                        channelsLoading = false
                                    }
                                }
                            }
                        },
                        isInitialFocus = true
                    )

                    // Its subtitle is agendaText, which both the initial LaunchedEffect and this
                    // card's refresh write to.
                    HomeCard(
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.SportsSoccer,
                        title = "PARTIDOS",
                        subtitle = agendaText,
                        color = AppColors.sportsColor(),
                        isLoading = sportsLoading,
                        onClick = onNavigateToPartidos,
                        onRefresh = {
                            if (!sportsLoading) {
                                sportsLoading = true
                                scope.launch {
                                    try {
                                        // This repeats the mapping from the initial load, so both
                                        // paths produce identical text for the same match list.
                                        agendaText = runCatching {
                                            val partidos = MatchRepository.obtenerPartidos()
                                            val enVivo = partidos.count { it.state == MatchRepository.MatchState.EN_VIVO }
                                            when {
                                                partidos.isEmpty() -> "Sin partidos hoy"
                                                enVivo > 0 -> "$enVivo en vivo · ${partidos.size} hoy"
                                                else -> "${partidos.size} partidos hoy"
                                            }
                                        }.getOrDefault("Agenda del día")
                                    } finally {
                                        // The flag is cleared whether the fetch succeeded or fell
                                        // back to the default text.
                                        sportsLoading = false
                                    }
                                }
                            }
                        }
                    )

                    HomeCard(
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.Movie,
                        title = "PELÍCULAS",
                        subtitle = "$movieCount películas",
                        color = AppColors.moviesColor(),
                        isLoading = moviesLoading,
                        onClick = onNavigateToMovies,
                        onRefresh = {
                            if (!moviesLoading) {
                                moviesLoading = true
                                scope.launch {
                                    try {
                                        // refreshVodContent runs first, and only the movie count
                                        // is reread afterwards. The series count is left unchanged
                                        // by this card.
                                        AppRepository.refreshVodContent(context)
                                        movieCount = AppRepository.peliculasVisibles().size
                                    } finally {
                                        // This follows the same pattern as the channels card: the
                                        // flag is cleared in finally, even on failure.
                                        moviesLoading = false
                                    }
                                }
                            }
                        }
                    )

                    HomeCard(
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.Tv,
                        title = "SERIES",
                        subtitle = "$seriesCount series",
                        color = AppColors.seriesColor(),
                        isLoading = seriesLoading,
                        onClick = onNavigateToSeries,
                        onRefresh = {
                            if (!seriesLoading) {
                                seriesLoading = true
                                scope.launch {
                                    try {
                                        // The series count is read only after refreshSeriesContent
                                        // returns.
                                        AppRepository.refreshSeriesContent(context)
                                        seriesCount = AppRepository.seriesVisibles().size
                                    } finally {
                                        seriesLoading = false
                                    }
                                }
                            }
                        }
                    )
                }
            }

            // This keeps the refresh buttons 24dp above the bottom edge.
            Spacer(Modifier.height(24.dp))
        }
    }
}

// ─── Tarjeta individual con botón de actualización propio ───

@Composable
private fun HomeCard(
    modifier: Modifier = Modifier,
    icon: ImageVector,
    title: String,
    subtitle: String,
    color: Color,
    isLoading: Boolean,
    onClick: () -> Unit,
    onRefresh: () -> Unit,
    isInitialFocus: Boolean = false
) {
    // One shape instance is used for both the clip and resaltarFoco, so the clipped area and the
    // focus decoration share the same rounded corners.
    val cardShape = RoundedCornerShape(16.dp)

    // The caller's modifier, which carries the weight, goes on the outer column only. In the card
    // box, aspectRatio(1.1f) makes the height equal to width / 1.1, so a 220dp-wide card is 200dp
    // tall. Clipping comes before background so the gradient fills only the rounded shape.
    // clickable is last and makes the box focusable and clickable.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // ── Área de navegación (card principal) ────────────────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.1f)
                .clip(cardShape)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            AppColors.accent().copy(alpha = 0.90f),
                            AppColors.gradientEndColor().copy(alpha = 0.85f)
                        )
                    )
                )
                .resaltarFoco(color, cardShape, 3.dp)
                .then(
                    if (isInitialFocus) Modifier.focoInicial()
                    else Modifier
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            // Línea de acento izquierda
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .width(4.dp)
                    .fillMaxHeight()
                    .background(Brush.verticalGradient(listOf(color, color.copy(alpha = 0f))))
            )
            // The box's contentAlignment centers this column. The accent line overrides that with
            // its own TopStart alignment and runs the full height.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // The icon sits on a 68dp tile filled with the card color at 15% opacity.
                Box(
                    modifier = Modifier
                        .size(68.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(color.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon has no content description; the title text below is the card's
                    // readable label.
                    Icon(icon, contentDescription = null, modifier = Modifier.size(34.dp), tint = color)
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    text = title,
                    color = AppColors.titleColor(),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 2.sp
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = subtitle,
                    color = AppColors.subtitleColor(),
                    fontSize = 12.sp
                )
            }
        }

        // This spacing separates the navigation box from the refresh button.
        Spacer(Modifier.height(10.dp))

        // ── Botón de actualización ──────────────────────────────────────
        Button(
            onClick = onRefresh,
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp),
            enabled = !isLoading,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = AppColors.accent().copy(alpha = 0.80f),
                disabledContainerColor = AppColors.accent().copy(alpha = 0.40f)
            ),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
        ) {
            // While loading, the button shows a spinner instead of the refresh icon. It is also
            // disabled through enabled = !isLoading and drawn with the 40% alpha disabled
            // container.
            if (isLoading) {
                // The spinner uses the card's own color, so each card's progress matches its
                // accent.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = color,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(6.dp))
                Text("Actualizando...", color = AppColors.buttonTextColor(), fontSize = 11.sp)
            } else {
                // In the idle state, the refresh icon is tinted with the card color, like the main
                // icon above.
                Icon(
                    Icons.Default.Refresh,
                    contentDescription = "Actualizar",
                    modifier = Modifier.size(14.dp),
                    tint = color
                )
                Spacer(Modifier.width(5.dp))
                Text("Actualizar", color = AppColors.buttonTextColor(), fontSize = 11.sp)
            }
        }
    }
}
