/*
 * Decides whether this device should seed and starts the seeding foreground service. fetchHasSeed
 * reads two preference sources, and startSeedService logs the reason, then turns any failure to
 * start into a warning log instead of an exception.
 */
package app.seed

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.melvenia.app.data.p2p.SemillaService
import com.melvenia.app.data.preferences.PreferencesManager
import kotlinx.coroutines.flow.first

/**
 * Indica si este aparato debe sembrar: por la preferencia del aparato
 * o porque hay una cuenta de semilla guardada.
 */
suspend fun fetchHasSeed(context: Context): Boolean {
    val prefs = PreferencesManager(context)
    // first() takes only the current value, and because || short-circuits, the seed account is
    // looked up only when the per-device flag is false.
    return prefs.semillaPorAparatoFlow.first() || prefs.cuentaSemilla() != null
}

fun startSeedService(context: Context, motivo: String) {
    Log.i("Semilla", "Se levanta la semilla ($motivo)")
    // If the system refuses the start, the exception is caught here and logged instead of reaching
    // the caller.
    runCatching {
        ContextCompat.startForegroundService(
            context,
            Intent(context, SemillaService::class.java),
        )
    }.onFailure {
        Log.w("Semilla", "Android no dejó arrancar el servicio ($motivo): ${it.message}")
    }
}
