package app.p2p

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Process
import android.util.Log

/**
 * Resguardo del P2P ante caídas de la app.
 * Mientras hay una sesión P2P abierta se guarda la marca "abierto"; si al volver a arrancar sigue ahí,
 * la sesión anterior terminó sin cerrarse y se busca el motivo:
 * - Error de Java (lo captura el manejador propio) o, desde Android 11, error nativo o falta de respuesta
 *   según el sistema: pesa 1.0.
 * - Antes de Android 11, una sesión que se cortó antes de 90 s: pesa 0.67.
 * Con peso 2 o más en 24 horas se apaga el P2P en este aparato por 6 horas.
 */
object CrashGuard {

    private const val ARCHIVO = "mastv_p2p_resguardo"

    @Volatile private var prefs: SharedPreferences? = null
    @Volatile private var reportePendiente: Map<String, Any?>? = null
    @Volatile private var ultimaCaidaMotivo: String = ""

    /** Guarda la traza del error de Java y luego lo pasa al manejador anterior. */
    private fun registrarCaida(
        manejadorAnterior: Thread.UncaughtExceptionHandler?,
        sp: SharedPreferences,
        hilo: Thread,
        error: Throwable,
    ) {
        // Se usa commit para que quede escrito antes de que muera el proceso.
        runCatching {
            sp.edit()
                .putString("caida_traza", "${hilo.name}: ${error.stackTraceToString()}".take(6000))
                .apply { if (sp.contains("abierto")) putInt("caida_java_pid", Process.myPid()) }
                .commit()
        }
        // Después pasa al manejador anterior.
        manejadorAnterior?.uncaughtException(hilo, error)
    }

    /** Lee las caídas guardadas como lista de pares (momento en ms, peso). */
    private fun leerCaidas(sp: SharedPreferences): MutableList<Pair<Long, Double>> {
        val texto = sp.getString("caidas", "") ?: ""
        val salida = mutableListOf<Pair<Long, Double>>()
        texto.split(";").forEach { parte ->
            val piezas = parte.split(":")
            if (piezas.size == 2) {
                val tiempo = piezas[0].toLongOrNull() ?: return@forEach
                val pesoParte = piezas[1].toDoubleOrNull() ?: return@forEach
                salida.add(tiempo to pesoParte)
            }
        }
        return salida
    }

    /**
     * Revisa si la sesión anterior se cayó y por qué.
     * Desde Android 11 se pregunta el motivo al sistema; antes se mira cuánto duró la sesión abierta.
     * El error de Java se reconoce por la traza y el pid que dejó guardados el manejador.
     */
    private fun revisarCaidaAnterior(ctx: Context, sp: SharedPreferences) {
        val trazaJava = sp.getString("caida_traza", null)
        if (trazaJava != null) sp.edit().remove("caida_traza").apply()

        val linea = sp.getString("abierto", null) ?: run {
            if (trazaJava != null) reportePendiente = mapOf(
                "motivo" to "error de Java", "" to false, "traza" to trazaJava)
            return
        }
        val partes = linea.split("|")
        val pid = partes.getOrNull(0)?.toIntOrNull() ?: 0
        val vistoPrimero = partes.getOrNull(1)?.toLongOrNull() ?: 0L
        val visto = partes.getOrNull(2)?.toLongOrNull() ?: vistoPrimero
        val canalPrevio = partes.getOrNull(3) ?: ""
        val pidJava = sp.getInt("caida_java_pid", 0)
        sp.edit().remove("abierto").remove("caida_java_pid").apply()

        var culpa = 0.0
        var motivo = ""
        if (pidJava != 0 && pidJava == pid) {
            culpa = 1.0
            motivo = "error de Java"
        } else if (Build.VERSION.SDK_INT >= 30) {
            val razon = runCatching {
                val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                am.getHistoricalProcessExitReasons(ctx.packageName, 0, 5)
                    .firstOrNull { it.pid == pid }
            }.getOrNull()?.reason
            // Otros motivos de salida no cuentan como caída.
            when (razon) {
                ApplicationExitInfo.REASON_CRASH -> { culpa = 1.0; motivo = "error de Java" }
                ApplicationExitInfo.REASON_CRASH_NATIVE -> { culpa = 1.0; motivo = "error nativo" }
                ApplicationExitInfo.REASON_ANR -> { culpa = 1.0; motivo = "no respondía" }
            }
        } else {
            val segundos = visto - vistoPrimero
            if (segundos < 90_000L) {
                culpa = 0.67
                motivo = "cerrada a los ${segundos / 1000}"
            }
        }

        if (culpa > 0.0 || trazaJava != null) {
            reportePendiente = mapOf(
                "motivo" to motivo.ifEmpty { "error de Java" },
                "" to true,
                "canal" to canalPrevio,
                "segundosConCanal" to (visto - vistoPrimero) / 1000,
                "traza" to trazaJava,
            )
        }
        if (culpa <= 0.0) return

        val ahora = System.currentTimeMillis()
        val vigentes = leerCaidas(sp).filter { ahora - it.first < 24L * 60 * 60 * 1000 }
        val todas = vigentes + (ahora to culpa)
        sp.edit().putString("caidas", todas.joinToString(";") { "${it.first}:${it.second}" }).apply()
        ultimaCaidaMotivo = "$motivo (canal $canalPrevio)"

        Log.w("P2PResguardo", "La app anterior se cayó con P2P: ${ultimaCaidaMotivo}; " +
            "peso en 24 h ${todas.sumOf { it.second }}")
        // Con peso 2 o más en 24 h se apaga el P2P en este aparato por 6 h.
        if (todas.sumOf { it.second } >= 2.0) {
            sp.edit()
                .putLong("apagado_hasta", ahora + 6L * 60 * 60 * 1000)
                .putString("caidas", "")
                .apply()
            Log.w("P2PResguardo", "P2P apagado en este aparato 6 h por caídas repetidas")
        }
    }

    /** Inicializa (solo la primera vez), revisa la sesión anterior e instala el manejador de errores de Java. */
    @Synchronized
    fun install(ctx: Context) {
        if (prefs != null) return
        val sp = ctx.applicationContext.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)
        prefs = sp
        revisarCaidaAnterior(ctx.applicationContext, sp)

        val anterior = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { hilo, error ->
            registrarCaida(anterior, sp, hilo, error)
        }
    }

    /** Marca que esta sesión arrancó a hacer P2P; al volver a arrancar se revisa cómo se cerró. */
    fun markSessionOpen(canal: String) {
        val ahora = System.currentTimeMillis()
        prefs?.edit()?.putString("abierto", "${Process.myPid()}|$ahora|$ahora|$canal")?.apply()
    }

    /** Actualiza en la marca de sesión abierta la hora de la última señal de vida. */
    fun refreshSession() {
        val sp = prefs ?: return
        val actual = sp.getString("abierto", null) ?: return
        val piezas = actual.split("|").toMutableList()
        if (piezas.size < 4) return
        piezas[2] = System.currentTimeMillis().toString()
        sp.edit().putString("abierto", piezas.joinToString("|")).apply()
    }

    /** Bloquea solo este canal por 30 minutos y borra los bloqueos de canal ya vencidos. */
    fun blockChannel(canal: String) {
        val sp = prefs ?: return
        val ahora = System.currentTimeMillis()
        val editor = sp.edit().putLong("canal.$canal", ahora + 30L * 60 * 1000)
        val todos = sp.all
        todos.keys.filter { it.startsWith("canal.") && it != "canal.$canal" }
            .filter { (todos[it] as? Long ?: 0L) < ahora }
            .forEach { editor.remove(it) }
        editor.apply()
    }

    /** Quita la marca de sesión abierta: la sesión se cerró bien. */
    fun closeSession() {
        val sp = prefs ?: return
        if (sp.contains("abierto")) sp.edit().remove("abierto").apply()
    }

    /** Peso de las caídas con P2P en las últimas 24 horas. */
    fun recentWeight(): Double {
        val sp = prefs ?: return 0.0
        val ahora = System.currentTimeMillis()
        return leerCaidas(sp).filter { ahora - it.first < 24L * 60 * 60 * 1000 }.sumOf { it.second }
    }

    /** Hasta cuándo sigue apagada la red P2P en este aparato; 0 si puede prender. */
    fun shutdownUntil(): Long {
        val sp = prefs ?: return 0L
        val hasta = sp.getLong("apagado_hasta", 0L)
        return if (hasta > System.currentTimeMillis()) hasta else 0L
    }

    /** Hasta cuándo se le apagó a este canal; 0 si todavía puede usarlo. */
    fun channelBlockedUntil(canal: String): Long {
        val sp = prefs ?: return 0L
        val hasta = sp.getLong("canal.$canal", 0L)
        return if (hasta > System.currentTimeMillis()) hasta else 0L
    }

    /** Entrega una vez el reporte de la caída anterior (motivo y traza del error de Java). Se borra al leer. */
    fun takePendingReport(): Map<String, Any?>? {
        val reporte = reportePendiente
        reportePendiente = null
        return reporte
    }
}
