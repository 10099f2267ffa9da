/*
 * Fetches the panel's match schedule over HTTP and turns its JSON into sorted Match values for
 * display. obtenerPartidos builds the URL from the panel base plus an optional date, which
 * fechaParaOffset can derive from a day offset. It runs a blocking OkHttp call on the IO
 * dispatcher and hands the body to parsearPartidos. That function maps each entry through
 * parsearPartido, which uses parsearCanales and the tolerant texto/entero readers and drops entries
 * without a name. The only shared state is the lazily built HTTP client.
 */
package app.matches

import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.ServerConfig
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente de la agenda de partidos del panel.
 *
 * Llama a:
 *   GET {PANEL_APP sin el último segmento}/api/matches?app=mastv-cel
 * Cada partido trae sus canales asociados por streamId.
 */
object MatchRepository {

    /** Estado normalizado de un partido para ordenar y pintar la UI. */
    enum class MatchState { EN_VIVO, PROXIMO, TERMINADO }

    /** Un canal donde se transmite el partido (mapeado por streamId). */
    data class ChannelEntry(val label: String, val streamId: Int)

    /**
     * estado is derived from estadoCorto, and inicioMs is 0 when the panel sends no timestamp.
     */
    data class Match(
        override val id: String,        // id del fixture (o derivado)
        val local: String,              // equipo local
        val visitante: String,          // equipo visitante (vacío si por definir)
        val logoLocal: String?,
        val logoVisitante: String?,
        val liga: String,
        val logoLiga: String?,
        val inicioMs: Long,             // inicio en milisegundos (epoch)
        val estado: MatchState,
        val estadoCorto: String,        // código crudo del panel
        val estadoLargo: String,        // texto legible
        val minuto: Int?,               // minuto transcurrido (EN_VIVO)
        val golesLocal: Int?,           // marcador en vivo/final
        val golesVisitante: Int?,
        val propio: Boolean,            // campo "own" del panel
        val canales: List<ChannelEntry>
    ) : MatchModels.ReminderRequest {
        /** Sin visitante definido: se muestra solo el nombre local. */
        val porDefinir: Boolean get() = visitante.isBlank()

        /** Nombre para mostrar: "Local vs Visitante", o solo el local si por definir. */
        val nombreMostrar: String
            get() = if (porDefinir) local else "$local vs $visitante"

        // Los mismos datos con los nombres que usan la UI, la portada y los recordatorios.
        val homeTeam get() = local
        val awayTeam get() = visitante
        val homeLogo get() = logoLocal
        val awayLogo get() = logoVisitante
        val league get() = liga
        val leagueLogo get() = logoLiga
        val startMillis get() = inicioMs
        val state get() = estado
        val shortStatus get() = estadoCorto
        val elapsed get() = minuto
        val homeGoals get() = golesLocal
        val awayGoals get() = golesVisitante
        val isOwn get() = propio
        val channels get() = canales
        val displayName get() = nombreMostrar
        val isTbd get() = porDefinir
        override val startMs get() = inicioMs
        override val title get() = nombreMostrar
    }

    // Estados que cuentan como "en vivo"
    private val ESTADOS_EN_VIVO = setOf(
        "1H", "2H", "HT", "ET", "BT", "P", "LIVE", "INT", "SUSP"
    )

    // Estados que cuentan como "terminado"
    private val ESTADOS_TERMINADO = setOf(
        "FT", "AET", "PEN", "CANC", "ABD", "AWD", "WO", "PST"
    )

    // Cliente compartido, creado al primer uso.
    private val httpClient by lazy {
        // A connection attempt fails after 10 s and a read after 15 s, and either error surfaces
        // as an exception from obtenerPartidos.
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }
    /**
     * Recomputed on every access by cutting PANEL_APP at its last slash, so "a/b/c" becomes "a/b".
     * A value with no slash is used whole.
     */
    private val baseUrl get() = ServerConfig.PANEL_APP.substringBeforeLast('/')

    // Lectura tolerante: un valor JSON null se trata como cadena vacía / ausente.
    private fun JSONObject.texto(k: String): String = if (isNull(k)) "" else optString(k, "")
    /**
     * A missing key or JSON null gives null. Any other value goes through optInt, which yields 0
     * when it can't be read as a number.
     */
    private fun JSONObject.entero(k: String): Int? =
        if (isNull(k) || !has(k)) null else optInt(k)

    /**
     * A null array gives an empty list. When duplicate streamIds appear, distinctBy keeps the
     * first entry.
     */
    private fun parsearCanales(arr: JSONArray?): List<ChannelEntry> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // stream_id goes through optString, so both 12 and "12" become 12. A value like 12.5
            // fails toIntOrNull, and its entry is skipped.
            val sid = o.texto("stream_id").toIntOrNull() ?: return@mapNotNull null
            // The fallback label uses the 1-based array position, so skipped entries still count:
            // the third element becomes "Canal 3".
            val etiqueta = o.texto("label").ifBlank { "Canal ${i + 1}" }
            ChannelEntry(etiqueta, sid)
        }.distinctBy { it.streamId }
    }

    private fun parsearPartido(o: JSONObject): Match? {
        val teams = o.optJSONObject("teams")
        val home = teams?.optJSONObject("home")
        val away = teams?.optJSONObject("away")

        // The home name falls back to "title". If both are blank, the whole match is discarded.
        val local = home?.texto("name").orEmpty().ifBlank { o.texto("title") }
        if (local.isBlank()) return null

        val estado = o.optJSONObject("status")
        // A missing code defaults to "NS", which is in neither state set, so the match becomes
        // PROXIMO.
        val estadoCorto = estado?.texto("short").orEmpty().ifBlank { "NS" }
        val liga = o.optJSONObject("league")
        val goles = o.optJSONObject("goals")
        // timestamp del backend viene en SEGUNDOS → convertir a ms
        val inicioMs = o.optLong("timestamp", 0L) * 1000L

        // Without a fixture_id, the id combines the home name and start time, e.g. "Local@0" when
        // there is also no timestamp.
        val id = o.texto("fixture_id").ifBlank { "$local@$inicioMs" }

        // Live codes are checked first. Any code outside both sets, including unknown ones, counts
        // as PROXIMO.
        val estadoEnum = when {
            estadoCorto in ESTADOS_EN_VIVO -> MatchState.EN_VIVO
            estadoCorto in ESTADOS_TERMINADO -> MatchState.TERMINADO
            else -> MatchState.PROXIMO
        }

        return Match(
            id = id,
            local = local,
            visitante = away?.texto("name").orEmpty(),
            logoLocal = home?.texto("logo")?.ifBlank { null },
            logoVisitante = away?.texto("logo")?.ifBlank { null },
            liga = liga?.texto("name").orEmpty(),
            logoLiga = liga?.texto("logo")?.ifBlank { null },
            inicioMs = inicioMs,
            estado = estadoEnum,
            estadoCorto = estadoCorto,
            estadoLargo = estado?.texto("long").orEmpty(),
            minuto = estado?.entero("elapsed"),
            golesLocal = goles?.entero("home"),
            golesVisitante = goles?.entero("away"),
            propio = o.optBoolean("own", false),
            canales = if (o.optBoolean("no_signal", false)) emptyList()
                    else parsearCanales(o.optJSONArray("channels"))
        )
    }

    /**
     * Trae la agenda. [date] = "yyyy-MM-dd" (cualquier fecha) o null = hoy.
     * Ordena EN VIVO primero, luego próximos por hora, luego terminados.
     */
    suspend fun obtenerPartidos(date: String? = null): List<Match> = withContext(Dispatchers.IO) {
        // The date text is appended as given, without URL encoding.
        val dateParam = date?.let { "&date=$it" } ?: ""
        val url = "$baseUrl/api/matches?app=mastv-cel$dateParam"
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "MASTV-P2P-Android/${AppSettings.VERSION_NAME}")
            .build()

        // execute blocks the thread, which is why the function runs on Dispatchers.IO. Network
        // failures propagate from here, and use closes the response.
        val cuerpo = httpClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IllegalStateException("el panel respondió ${resp.code}")
            }
            // A null body becomes "", which JSONObject rejects, so parsearPartidos throws.
            resp.body?.string() ?: ""
        }
        val lista = parsearPartidos(cuerpo)
        Log.i("Partidos", "agenda ${date ?: "de hoy"}: ${lista.size} partidos")
        lista
    }

    /**
     * Convierte un offset de días a "yyyy-MM-dd" en hora Bolivia (UTC-4).
     * 0 = hoy → null (sin parámetro de fecha).
     */
    fun fechaParaOffset(offsetDias: Int): String? {
        // Offset 0 returns null so the request carries no date. Otherwise whole days are added to
        // the current time, and the result is formatted in the La Paz zone, e.g. -1 gives
        // yesterday there.
        if (offsetDias == 0) return null
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("America/La_Paz")
        }
        return sdf.format(System.currentTimeMillis() + offsetDias * 86_400_000L)
    }

    /**
     * Parsea el JSON de la agenda y lo ordena: EN VIVO primero, luego próximos
     * por hora de inicio, y al final los terminados. Puro (no toca red).
     */
    fun parsearPartidos(cuerpo: String): List<Match> {
        // The body must be a JSON object, and invalid JSON throws. A missing "matches" array
        // yields an empty list.
        val arr = JSONObject(cuerpo).optJSONArray("matches") ?: return emptyList()
        val lista = (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { parsearPartido(it) }
        }
        // States sort by declaration order (EN_VIVO, PROXIMO, TERMINADO), then by start time
        // ascending. A live match at 20:00 therefore comes before an upcoming one at 18:00, and
        // untimed matches (0) come first within their state.
        return lista.sortedWith(compareBy({ it.estado.ordinal }, { it.inicioMs }))
    }
}
