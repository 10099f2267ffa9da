/*
 * The movies screen: a category column (all, favourites, then the catalog's categories that have
 * visible movies), the movie list of the chosen category with a favourite star per movie, and a
 * full-screen player for the chosen movie. Favourites are the movie ids in
 * PreferencesManager.vodFavoritesFlow; the catalog is AppRepository's (parental filter applied).
 */
package app.ui.movies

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
import app.ui.theme.AppColors
import com.melvenia.app.data.AppRepository
import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.model.Category
import com.melvenia.app.data.preferences.PreferencesManager
import kotlinx.coroutines.launch

/** Categorías propias de la pantalla: todas las películas y las favoritas. */
internal val TODAS = Category(categoryId = "__todas__", categoryName = "Todas", parentId = -1)
/**
 * The lista branch below matches these two categories by categoryId, and SeriesScreen uses them
 * too. If a catalog category had one of these ids, it would be treated as the special category.
 */
internal val FAVORITAS = Category(categoryId = "__favoritas__", categoryName = "Favoritas", parentId = -1)

/**
 * The screen shows either the full-screen player or the category list beside the movie list, never
 * both at once.
 */
@Composable
fun MoviesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // One PreferencesManager is kept for as long as the screen stays in composition.
    val prefs = remember { PreferencesManager(context) }
    val scope = rememberCoroutineScope()
    // Until the flow emits, the favourites list is empty. During that time no star is filled and
    // Favoritas shows no movies.
    val favoritas by prefs.vodFavoritesFlow.collectAsState(initial = emptyList())
    // parental is only read as the key that refreshes peliculas.
    val parental by AppSettings.parentalActivo.collectAsState()

    // The visible movies are read again only when the parental setting changes. Any other change
    // to the catalog shows up only when the screen is composed again.
    val peliculas = remember(parental) { AppRepository.peliculasVisibles() }
    // Only categories that have at least one visible movie are kept, in the order of
    // vodCategories. For example, if the movies are in categories 3 and 7, the column is Todas,
    // Favoritas, 3, 7, and a category 5 with no movies is left out. Movies with a null categoryId
    // appear only under Todas.
    val categorias = remember(peliculas) {
        val conPeliculas = peliculas.mapNotNull { it.categoryId }.toSet()
        listOf(TODAS, FAVORITAS) + AppRepository.vodCategories.filter { it.categoryId in conPeliculas }
    }
    // The choice is not reset when categorias changes. If the chosen category loses all its movies
    // after the parental filter changes, the list is simply empty.
    var elegida by remember { mutableStateOf(TODAS) }
    // This holds the URL being played. null means the lists are shown.
    var reproduciendo by remember { mutableStateOf<String?>(null) }

    // Returning early removes the lists from composition while playback runs. The chosen category
    // and the other state declared above are kept, so closing the player returns to the same
    // category.
    reproduciendo?.let { url ->
        ReproductorVod(url, AppSettings.playerRendererMovies) { reproduciendo = null }
        return
    }

    // The movie list is worked out again on each recomposition from the chosen category.
    val lista = when (elegida.categoryId) {
        TODAS.categoryId -> peliculas
        // Favourites keep the order of the stored ids, and ids with no visible movie are dropped.
        // For example, ids [12, 40, 7] with 40 hidden give the movies 12 and 7.
        FAVORITAS.categoryId -> favoritas.mapNotNull { id -> peliculas.find { it.streamId == id } }
        else -> peliculas.filter { it.categoryId == elegida.categoryId }
    }

    Column(Modifier.fillMaxSize().background(AppColors.backgroundColor()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás", tint = AppColors.iconTintColor()) }
            Text("Películas", color = AppColors.titleColor(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The two columns split the width 0.3 to 0.7.
            LazyColumn(Modifier.weight(0.3f)) {
                // Lazy list keys must be unique, so a categoryId that appears twice in categorias
                // would break this column.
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
            // Keys are streamId, so a movie listed twice in one category would break this list the
            // same way.
            LazyColumn(Modifier.weight(0.7f)) {
                itemsIndexed(lista, key = { _, p -> p.streamId }) { i, peli ->
                    val favorita = peli.streamId in favoritas
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Only the first row asks for initial focus, so the remote starts on the
                        // first movie. The URL is built at click time, and the player then takes
                        // the place of the whole screen.
                        Text(
                            peli.name,
                            color = AppColors.textPrimary(), maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier
                                .weight(1f)
                                .resaltarFoco()
                                .then(if (i == 0) Modifier.focoInicial() else Modifier)
                                .clickable { reproduciendo = AppRepository.buildVodUrl(peli) }
                                .padding(horizontal = 10.dp, vertical = 10.dp)
                        )
                        // The toggle runs in this screen's coroutine scope. The star changes only
                        // when vodFavoritesFlow emits the updated list.
                        IconButton(onClick = { scope.launch { prefs.toggleVodFavorite(peli.streamId) } }, modifier = Modifier.resaltarFoco()) {
                            // A filled star and the reminder colour mark a favourite, and the
                            // content description says what the next press will do.
                            Icon(
                                if (favorita) Icons.Filled.Star else Icons.Filled.StarBorder,
                                if (favorita) "Quitar de favoritas" else "Añadir a favoritas",
                                tint = if (favorita) AppColors.reminder() else AppColors.iconTintColor()
                            )
                        }
                    }
                }
            }
        }
    }
}
