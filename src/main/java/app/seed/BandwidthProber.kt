/*
 * Estimates network congestion from HTTP round-trip times and turns it into an upload factor
 * between 0.25 and 1. start launches a loop that, every 4 s and only when activo() returns true,
 * times a GET to url() and passes each successful timing to recordSample. recordSample keeps a
 * three-sample window for the median and a 10-minute history for the minimum RTT. factor,
 * medianRtt and minRtt are volatile so other threads read current values, while recordSample
 * and reset are synchronized on the instance. stop cancels the loop and resets the state, so a
 * later start begins again at factor 1.
 */
package app.seed

import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Modula el [factor] de subida según la congestión de la red: mide el tiempo de ida y vuelta (RTT)
 * con un GET a la URL dada y compara la mediana de las últimas muestras con el RTT mínimo de los
 * últimos 10 minutos. Si la diferencia es grande, baja el factor; si la línea va holgada, lo sube
 * despacio hasta el máximo.
 */
class BandwidthProber {
    /** Factor actual en [0.25, 1]. */
    @Volatile
    var factor: Double = 1.0
        private set

    /** Última mediana de RTT que indicó este prober (ms), para el panel. */
    @Volatile
    var medianRtt: Long = 0L
        private set

    /** Mínima de RTT en la ventana reciente. */
    @Volatile
    var minRtt: Long = 0L
        private set

    private var job: Job? = null
    private val samples = ArrayDeque<Long>() // ventana pequeña: la mediana ignora un pico; el mínimo da la baja real
    private val timestamps =
        ArrayDeque<Pair<Long, Long>>() // (timestamp, rtt) → mínima móvil de 10 min

    /** Registra una muestra de RTT (ms) en `timestamp`. Devuelve el factor resultante. */
    @Synchronized
    fun recordSample(timestamp: Long, rtt: Long): Double {
        timestamps.addLast(timestamp to rtt)
        val maxHistory = 600_000L // 10 min
        // The entry just added has a gap of 0, so this loop never empties the deque, and first()
        // and minOf stay valid.
        while (timestamp - timestamps.first().first > maxHistory) timestamps.removeFirst()
        minRtt = timestamps.minOf { it.second }
        samples.addLast(rtt)
        while (samples.size > MAX_SAMPLES) samples.removeFirst()
        // With the three samples 50, 180 and 200 ms, index 3/2 = 1 of the sorted list picks 180.
        medianRtt = samples.sorted()[samples.size / 2] // mediana: un pico aislado no baja la subida
        if (samples.size < MAX_SAMPLES) return factor // ventana incompleta: aún no actuar
        // If minRtt is 40 and the median is 180, over is 140, which triggers the cut: the
        // factor goes from 1.0 to 0.7, then 0.49, then 0.343, then stops at the 0.25 floor.
        val over = medianRtt - minRtt // sobre el RTT mínimo de la ventana reciente
        val punishOverCongestion = over > 100L // cola marcada: empuja a bajar rápido
        val relaxOverCongestion = over < 40L // línea limpia: vuelve arriba lento
        factor = when {
            punishOverCongestion -> max(0.25, factor * 0.7) // corta fuerte pero sin bajar del 25%
            relaxOverCongestion -> min(1.0, factor + 0.05) // sube despacio cuando no hay congestión
            else -> factor
        }
        return factor
    }

    /**
     * Empieza a sondear (en [scope]) con el cliente HTTP dado, una vez cada 4 s. [url] y [activo] se
     * resuelven de nuevo en cada sonda; si ya hay un sondeo en marcha, no hace nada.
     */
    fun start(
        scope: CoroutineScope,
        http: OkHttpClient,
        url: () -> String,
        activo: () -> Boolean
    ) {
        if (job?.isActive == true) return
        job = scope.launch {
            // Un fallo de la petición cuenta como sonda fallida y no registra muestra.
            while (isActive) {
                delay(4000)
                if (activo()) {
                    // The time covers the whole call, including connecting and reading the
                    // response, and the division by 1_000_000 truncates it to whole milliseconds.
                    val t = System.nanoTime()
                    val ok = runCatching {
                        http.newCall(Request.Builder().url(url()).get().build())
                            .execute()
                            .use { it.isSuccessful }
                    }.getOrDefault(false)
                    // A probe that ends after stop records nothing, so the reset history stays clear.
                    if (ok && isActive) recordSample(System.currentTimeMillis(), (System.nanoTime() - t) / 1_000_000)
                }
            }
        }
    }

    /**
     * Resetting here means a later start does not inherit a lowered factor or old RTT history.
     */
    fun stop() {
        job?.cancel()
        job = null
        reset()
    }

    @Synchronized
    fun reset() {
        factor = 1.0
        medianRtt = 0L
        minRtt = 0L
        samples.clear()
        timestamps.clear()
    }

    companion object {
        private const val MAX_SAMPLES = 3
    }
}
