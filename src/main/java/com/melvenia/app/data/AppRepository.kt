/*
 * Holds the signed-in line (server, user, password) and the content catalogs of the panel: live
 * categories and channels, movies and series. autenticar asks the panel's player API for the
 * account and accepts it only when the panel confirms the password, reports the account active
 * and its expiry date is still ahead. loadAllData fills every catalog, from the gzip cache of
 * CatalogCache while it is fresh and from the panel otherwise (a stale cache is the fallback when
 * the panel fails); the refresh functions always ask the panel again. The *Visibles functions
 * apply the parental filter on adult categories. Channel, movie and episode addresses follow the
 * panel's form base/{live|movie|series}/user/password/id.ext. The set of channels with P2P peers
 * comes from the tracker.
 */
package com.melvenia.app.data

import android.content.Context
import app.catalogs.CatalogCache
import com.google.gson.Gson
import com.melvenia.app.data.model.Category
import com.melvenia.app.data.model.Episode
import com.melvenia.app.data.model.LiveStream
import com.melvenia.app.data.model.SeriesItem
import com.melvenia.app.data.model.VodStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sesión de la línea y catálogos del panel (canales, películas y series).
 */
object AppRepository {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()

    /** Línea actual: servidor, usuario y clave; null sin sesión. */
    private data class Linea(val base: String, val usuario: String, val clave: String)

    @Volatile private var linea: Linea? = null

    @Volatile var liveCategories: List<Category> = emptyList(); private set
    @Volatile var liveStreams: List<LiveStream> = emptyList(); private set
    @Volatile var vodCategories: List<Category> = emptyList(); private set
    @Volatile var vodStreams: List<VodStream> = emptyList(); private set
    @Volatile var seriesCategories: List<Category> = emptyList(); private set
    @Volatile var seriesList: List<SeriesItem> = emptyList(); private set

    /** Ids de los canales que tienen pares en el P2P, según la última consulta al tracker. */
    @Volatile var p2pActiveChannelIds: Set<Int> = emptySet(); private set

    fun haySesion(): Boolean = linea != null

    /** Usuario y clave de la línea actual. */
    fun lineaActual(): Pair<String, String>? = linea?.let { it.usuario to it.clave }

    fun getUsuarioActual(): String? = linea?.usuario

    /** Olvida la línea y los catálogos cargados. */
    fun clearSession() {
        linea = null
        liveCategories = emptyList(); liveStreams = emptyList()
        vodCategories = emptyList(); vodStreams = emptyList()
        seriesCategories = emptyList(); seriesList = emptyList()
        p2pActiveChannelIds = emptySet()
    }

    /**
     * Comprueba la cuenta en el panel [url]. Falla con el motivo (clave incorrecta, cuenta vencida,
     * desactivada, sin conexión) como mensaje; si la cuenta vale, queda como línea actual.
     */
    suspend fun autenticar(usuario: String, clave: String, url: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val base = url.trimEnd('/')
            val json = try {
                JSONObject(get(apiUrl(base, usuario, clave, null)))
            } catch (e: IOException) {
                throw IOException(e.message?.takeIf { it.startsWith("El servidor") } ?: "No se pudo conectar con el servidor", e)
            }
            val info = json.optJSONObject("user_info")
            if (info == null || info.optInt("auth", 0) != 1) error("Usuario o contraseña incorrectos")
            when (info.optString("status").lowercase()) {
                "active" -> Unit
                "expired" -> error("La cuenta ha vencido")
                else -> error("La cuenta está desactivada")
            }
            // exp_date en segundos; vacío o null = sin vencimiento.
            val vence = info.optString("exp_date").toLongOrNull()
            if (vence != null && vence * 1000L <= System.currentTimeMillis()) error("La cuenta ha vencido")
            val nueva = Linea(base, usuario, clave)
            if (linea != nueva) clearSession()
            linea = nueva
        }
    }

    /**
     * Carga los seis catálogos; [onProgress] recibe la fracción hecha (0–1) y el paso en curso.
     * Falla si un catálogo no llega del panel ni está en la caché.
     */
    suspend fun loadAllData(context: Context, onProgress: (Float, String) -> Unit) {
        onProgress(0.1f, "Cargando categorías de canales...")
        liveCategories = catalogo(context, "live_categories", "get_live_categories", Array<Category>::class.java, false)
        onProgress(0.25f, "Cargando canales...")
        liveStreams = catalogo(context, "live_streams", "get_live_streams", Array<LiveStream>::class.java, false)
        onProgress(0.45f, "Cargando categorías de películas...")
        vodCategories = catalogo(context, "vod_categories", "get_vod_categories", Array<Category>::class.java, false)
        onProgress(0.6f, "Cargando películas...")
        vodStreams = catalogo(context, "vod_streams", "get_vod_streams", Array<VodStream>::class.java, false)
        onProgress(0.75f, "Cargando categorías de series...")
        seriesCategories = catalogo(context, "series_categories", "get_series_categories", Array<Category>::class.java, false)
        onProgress(0.9f, "Cargando series...")
        seriesList = catalogo(context, "series", "get_series", Array<SeriesItem>::class.java, false)
    }

    /** Vuelve a pedir al panel los canales; si falla se quedan los que había. */
    suspend fun refreshLiveContent(context: Context) {
        runCatching { catalogo(context, "live_categories", "get_live_categories", Array<Category>::class.java, true) }
            .onSuccess { liveCategories = it }
        runCatching { catalogo(context, "live_streams", "get_live_streams", Array<LiveStream>::class.java, true) }
            .onSuccess { liveStreams = it }
    }

    /** Vuelve a pedir al panel las películas; si falla se quedan las que había. */
    suspend fun refreshVodContent(context: Context) {
        runCatching { catalogo(context, "vod_categories", "get_vod_categories", Array<Category>::class.java, true) }
            .onSuccess { vodCategories = it }
        runCatching { catalogo(context, "vod_streams", "get_vod_streams", Array<VodStream>::class.java, true) }
            .onSuccess { vodStreams = it }
    }

    /** Vuelve a pedir al panel las series; si falla se quedan las que había. */
    suspend fun refreshSeriesContent(context: Context) {
        runCatching { catalogo(context, "series_categories", "get_series_categories", Array<Category>::class.java, true) }
            .onSuccess { seriesCategories = it }
        runCatching { catalogo(context, "series", "get_series", Array<SeriesItem>::class.java, true) }
            .onSuccess { seriesList = it }
    }

    /** Canales sin los de categorías de adultos cuando el control parental está activo. */
    fun canalesVisibles(): List<LiveStream> {
        if (!AppSettings.parentalEnabled) return liveStreams
        val adultas = AppSettings.idsDeCategoriasAdultas(liveCategories)
        return liveStreams.filterNot { it.categoryId in adultas }
    }

    fun peliculasVisibles(): List<VodStream> {
        if (!AppSettings.parentalEnabled) return vodStreams
        val adultas = AppSettings.idsDeCategoriasAdultas(vodCategories)
        return vodStreams.filterNot { it.categoryId in adultas }
    }

    fun seriesVisibles(): List<SeriesItem> {
        if (!AppSettings.parentalEnabled) return seriesList
        val adultas = AppSettings.idsDeCategoriasAdultas(seriesCategories)
        return seriesList.filterNot { it.categoryId in adultas }
    }

    /** Episodios de la serie [seriesId], por temporada y número. */
    suspend fun getSeriesEpisodes(seriesId: Int): List<Episode> = withContext(Dispatchers.IO) {
        val l = linea ?: error("Sin sesión")
        val episodios = JSONObject(get(apiUrl(l.base, l.usuario, l.clave, "get_series_info", "series_id" to "$seriesId")))
            .optJSONObject("episodes") ?: return@withContext emptyList()
        episodios.keys().asSequence()
            .flatMap { temporada -> gson.fromJson(episodios.getJSONArray(temporada).toString(), Array<Episode>::class.java).asSequence() }
            .sortedWith(compareBy({ it.season }, { it.episodeNum }))
            .toList()
    }

    /**
     * Pregunta al tracker qué canales tienen pares; guarda sus ids en [p2pActiveChannelIds] y
     * devuelve cuántos pares hay.
     */
    suspend fun refreshP2PChannels(): Int = withContext(Dispatchers.IO) {
        val json = JSONObject(get("${ServerConfig.TRACKER_HTTPS.trimEnd('/')}/api/p2p/canales"))
        val canales = json.optJSONArray("canales") ?: JSONArray()
        p2pActiveChannelIds = (0 until canales.length()).map { canales.getInt(it) }.toSet()
        json.optInt("peers", 0)
    }

    /** Dirección del canal: base/live/usuario/clave/id.ext ("" sin sesión). */
    fun buildLiveUrl(streamId: Int, ext: String = AppSettings.streamFormat): String =
        linea?.let { "${it.base}/live/${it.usuario}/${it.clave}/$streamId.$ext" } ?: ""

    fun buildVodUrl(movie: VodStream): String =
        linea?.let { "${it.base}/movie/${it.usuario}/${it.clave}/${movie.streamId}.${movie.containerExtension}" } ?: ""

    fun buildEpisodeUrl(episode: Episode): String =
        linea?.let { "${it.base}/series/${it.usuario}/${it.clave}/${episode.id}.${episode.containerExtension}" } ?: ""

    /**
     * Catálogo [section] de la línea actual: de la caché si está fresca (y no se pide [forzar]),
     * si no del panel con [action]; si el panel falla, de la caché aunque sea vieja.
     */
    private suspend fun <T> catalogo(
        context: Context,
        section: String,
        action: String,
        clazz: Class<Array<T>>,
        forzar: Boolean,
    ): List<T> {
        val l = linea ?: error("Sin sesión")
        if (!forzar && CatalogCache.isFresh(context, section, l.usuario)) {
            CatalogCache.loadCatalog(context, section, l.usuario, clazz)?.let { return it }
        }
        return try {
            val lista = withContext(Dispatchers.IO) {
                gson.fromJson(get(apiUrl(l.base, l.usuario, l.clave, action)), clazz).toList()
            }
            CatalogCache.saveCatalog(context, section, l.usuario, lista)
            lista
        } catch (e: Exception) {
            if (forzar) throw e
            CatalogCache.loadCatalog(context, section, l.usuario, clazz)
                ?: throw IOException("No se pudo cargar el catálogo ($section): ${e.message}", e)
        }
    }

    private fun apiUrl(base: String, usuario: String, clave: String, action: String?, vararg extra: Pair<String, String>): String {
        val url = "$base/player_api.php".toHttpUrlOrNull()?.newBuilder() ?: throw IOException("Dirección de servidor no válida: $base")
        url.addQueryParameter("username", usuario).addQueryParameter("password", clave)
        if (action != null) url.addQueryParameter("action", action)
        extra.forEach { (k, v) -> url.addQueryParameter(k, v) }
        return url.build().toString()
    }

    private fun get(url: String): String =
        client.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("El servidor respondió ${r.code}")
            r.body?.string() ?: throw IOException("Respuesta vacía")
        }
}
