/*
 * The series screen: a category column (all, favourites, then the catalog's categories that have
 * visible series), the series of the chosen category with a favourite star each, the episodes of
 * the chosen series (fetched from AppRepository.getSeriesEpisodes) and a full-screen player for the
 * chosen episode. Favourites are the series ids in PreferencesManager.seriesFavoritesFlow.
 */
package app.ui.series

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.modifiers.focoInicial
import app.ui.modifiers.resaltarFoco
import app.ui.movies.FAVORITAS
import app.ui.movies.ReproductorVod
import app.ui.movies.TODAS
import app.ui.theme.AppColors
import com.melvenia.app.data.AppRepository
import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.model.Episode
import com.melvenia.app.data.model.SeriesItem
import com.melvenia.app.data.preferences.PreferencesManager
import kotlinx.coroutines.launch

/**
 * Three columns: categories, the series of the chosen category, and the episodes of the chosen
 * series. Picking an episode replaces the whole screen with the player.
 */
@Composable
fun SeriesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // One PreferencesManager is kept for as long as the screen stays in composition.
    val prefs = remember { PreferencesManager(context) }
    val scope = rememberCoroutineScope()
    // Until the flow emits, there are no favourites, so no star is filled and Favoritas is empty.
    val favoritas by prefs.seriesFavoritesFlow.collectAsState(initial = emptyList())
    // parental is only read as the key that refreshes series.
    val parental by AppSettings.parentalActivo.collectAsState()

    // The visible series are read again only when the parental setting changes.
    val series = remember(parental) { AppRepository.seriesVisibles() }
    // Only categories with at least one visible series are listed, after Todas and Favoritas and
    // in the order of seriesCategories. Series with a null categoryId appear only under Todas.
    val categorias = remember(series) {
        val conSeries = series.mapNotNull { it.categoryId }.toSet()
        listOf(TODAS, FAVORITAS) + AppRepository.seriesCategories.filter { it.categoryId in conSeries }
    }
    // This is not reset when categorias changes, so a category that loses all its series shows an
    // empty list.
    var elegida by remember { mutableStateOf(TODAS) }
    // The selected series is the key of the episode loader. Changing the category does not clear
    // it, so its episodes stay in the third column.
    var serie by remember { mutableStateOf<SeriesItem?>(null) }
    // Episodes always belong to the series in serie; they are emptied as soon as another series is
    // chosen.
    var episodios by remember { mutableStateOf<List<Episode>>(emptyList()) }
    // This is the loading, empty or error text above the episodes. An empty string hides it.
    var aviso by remember { mutableStateOf("") }
    var reproduciendo by remember { mutableStateOf<String?>(null) }

    // Al elegir una serie se piden sus episodios.
    LaunchedEffect(serie) {
        // With no series chosen yet, for example on first composition, nothing is loaded.
        val s = serie ?: return@LaunchedEffect
        // The old episodes are cleared first, so the previous series' episodes are not shown under
        // the new one while loading.
        episodios = emptyList()
        aviso = "Cargando episodios…"
        // A failed fetch shows its message instead of throwing out of the effect. For example, a
        // series with no episodes returns an empty list and shows "Sin episodios". Choosing the
        // same series again does not reload, because the key is unchanged.
        runCatching { AppRepository.getSeriesEpisodes(s.seriesId) }
            .onSuccess { episodios = it; aviso = if (it.isEmpty()) "Sin episodios" else "" }
            .onFailure { aviso = "No se pudieron cargar los episodios: ${it.message}" }
    }

    // Returning early removes the three columns from composition during playback. serie, episodios
    // and elegida are declared above and are kept for when the player closes.
    reproduciendo?.let { url ->
        ReproductorVod(url, AppSettings.playerRendererSeries) { reproduciendo = null }
        return
    }

    // The series list is worked out again on each recomposition from the chosen category.
    val lista = when (elegida.categoryId) {
        TODAS.categoryId -> series
        // Favourites keep the stored order, and ids with no visible series are dropped. For
        // example, [5, 9] with 9 hidden gives only series 5.
        FAVORITAS.categoryId -> favoritas.mapNotNull { id -> series.find { it.seriesId == id } }
        else -> series.filter { it.categoryId == elegida.categoryId }
    }

    Column(Modifier.fillMaxSize().background(AppColors.backgroundColor()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás", tint = AppColors.iconTintColor()) }
            Text("Series", color = AppColors.titleColor(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The three columns split the width 0.25, 0.4 and 0.35.
            LazyColumn(Modifier.weight(0.25f)) {
                // Lazy list keys must be unique, so a categoryId that appears twice would break
                // this column.
                itemsIndexed(categorias, key = { _, c -> c.categoryId }) { _, cat ->
                    Text(
                        cat.categoryName,
                        color = AppColors.textPrimary(), maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (cat == elegida) AppColors.surfaceRaised() else Color.Transparent, RoundedCornerShape(8.dp))
                            .resaltarFoco()
                            .clickable { elegida = cat }
                            .padding(horizontal = 10.dp, vertical = 8.dp)
                    )
                }
            }
            // This column is keyed by seriesId, and each id must appear only once in lista.
            LazyColumn(Modifier.weight(0.4f)) {
                itemsIndexed(lista, key = { _, s -> s.seriesId }) { i, s ->
                    val favorita = s.seriesId in favoritas
                    // The row stays highlighted while its series, compared with ==, is the
                    // selected one, even after focus moves to the episodes.
                    Row(
                        Modifier.background(if (s == serie) AppColors.surfaceRaised() else Color.Transparent, RoundedCornerShape(8.dp)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Clicking the title only selects the series. The LaunchedEffect above
                        // then loads its episodes, and nothing plays yet.
                        Text(
                            s.name,
                            color = AppColors.textPrimary(), maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier
                                .weight(1f)
                                .resaltarFoco()
                                .then(if (i == 0) Modifier.focoInicial() else Modifier)
                                .clickable { serie = s }
                                .padding(horizontal = 10.dp, vertical = 10.dp)
                        )
                        // The favourite is toggled in this screen's scope. The star updates when
                        // seriesFavoritesFlow emits.
                        IconButton(onClick = { scope.launch { prefs.toggleSeriesFavorite(s.seriesId) } }, modifier = Modifier.resaltarFoco()) {
                            Icon(
                                if (favorita) Icons.Filled.Star else Icons.Filled.StarBorder,
                                if (favorita) "Quitar de favoritas" else "Añadir a favoritas",
                                tint = if (favorita) AppColors.reminder() else AppColors.iconTintColor()
                            )
                        }
                    }
                }
            }
            Column(Modifier.weight(0.35f)) {
                // A failure text includes the exception message, for example "No se pudieron
                // cargar los episodios: timeout".
                if (aviso.isNotEmpty()) Text(aviso, color = AppColors.statusColor(), fontSize = 12.sp)
                LazyColumn {
                    // No episode row asks for initial focus, so focus stays on the series list
                    // after loading. Each row reads, for example, "T1 E3 · Piloto" for season 1,
                    // episode 3. Clicking a row builds its URL and opens the player.
                    itemsIndexed(episodios, key = { _, e -> e.id }) { _, ep ->
                        Text(
                            "T${ep.season} E${ep.episodeNum} · ${ep.title}",
                            color = AppColors.textPrimary(), maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier
                                .fillMaxWidth()
                                .resaltarFoco()
                                .clickable { reproduciendo = AppRepository.buildEpisodeUrl(ep) }
                                .padding(horizontal = 10.dp, vertical = 10.dp)
                        )
                    }
                }
            }
        }
    }
}
