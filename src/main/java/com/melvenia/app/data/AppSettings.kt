/*
 * Keeps process-wide settings in one object: the player choice per content type, a fixed stream
 * format, parental control, update status and an adult-category filter. The update fields are
 * Compose state, so any UI reading them recomposes when they change. Parental state is a StateFlow
 * that can be collected, and parentalEnabled reads and writes that flow.
 */
package com.melvenia.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.melvenia.app.data.model.Category

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Configuración global de la app: reproductores, formato del stream,
 * control parental y estado de las actualizaciones.
 */
object AppSettings {

    // Qué reproductor se usa para cada tipo de contenido.
    const val RENDERER_DEFAULT = "default"
    const val RENDERER_NATIVE = "native"
    var playerRendererChannels: String = RENDERER_DEFAULT
    var playerRendererMovies: String = RENDERER_DEFAULT
    var playerRendererSeries: String = RENDERER_DEFAULT

    // Formato del stream: HLS o TS crudo; fijo en HLS.
    const val FORMAT_HLS = "m3u8"
    const val FORMAT_TS = "ts"
    val streamFormat: String = FORMAT_HLS

    // PIN del control parental y su estado prendido/apagado.
    private val _parentalActivo = MutableStateFlow(false)
    val parentalActivo = _parentalActivo.asStateFlow()
    /**
     * Plain property view over _parentalActivo, so setting it also emits the new value to
     * collectors of parentalActivo.
     */
    var parentalEnabled: Boolean
        get() = _parentalActivo.value
        set(value) {
            _parentalActivo.value = value
        }
    var parentalPin: String = ""

    var updateAvailable: Boolean by mutableStateOf(false)

    var latestVersionAvailable: String by mutableStateOf("")

    var updateDownloadUrl: String by mutableStateOf("")

    var actualizacionObligatoria: Boolean by mutableStateOf(false)

    private val PALABRAS_ADULTAS = listOf(
        "xxx", "18+", "adult", "adulto", "porno", "erotic", "hentai", "xvideos", "porn"
    )

    /**
     * Matches substrings on the lowercased name, so "Adultos Plus" matches "adult". Any name that
     * contains a listed word counts, even when the word sits inside a longer one.
     */
    fun esCategoriaDeAdultos(nombre: String): Boolean {
        val n = nombre.lowercase()
        return PALABRAS_ADULTAS.any { it in n }
    }

    fun idsDeCategoriasAdultas(categorias: List<Category>): Set<String> {
        return categorias
            .filter { esCategoriaDeAdultos(it.categoryName) }
            .map { it.categoryId }
            .toSet()
    }

    val VERSION_NAME = "0.3.18".substringBefore('-')
}
