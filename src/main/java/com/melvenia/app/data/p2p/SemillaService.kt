/*
 * The foreground service (type dataSync) that keeps seed mode running with the app closed. Each
 * start shows the ongoing notification and hands SeedManager the line passed in the intent, if
 * any; without one SeedManager takes it from the stored preferences (per-device flag or seed
 * account), and with neither stored the service stops itself. It is sticky, so Android brings it
 * back after killing it. onDestroy stops SeedManager. The companion holds the calls the screens
 * use: start, startWithCredentials and stop.
 */
package com.melvenia.app.data.p2p

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.seed.fetchHasSeed
import app.seed.startSeedService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Servicio en primer plano que mantiene la semilla repartiendo. */
class SemillaService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground goes first: Android expects it within a few seconds of the start.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notificacion(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        val usuario = intent?.getStringExtra(EXTRA_USUARIO)
        val clave = intent?.getStringExtra(EXTRA_CLAVE)
        scope.launch {
            // Sin línea en el intent y sin nada guardado no hay qué sembrar.
            if ((usuario == null || clave == null) && !fetchHasSeed(applicationContext)) {
                Log.i("Semilla", "Sin semilla guardada: se detiene el servicio")
                stopSelf()
                return@launch
            }
            SeedManager.start(applicationContext, usuario, clave)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        SeedManager.stop()
        scope.cancel()
        super.onDestroy()
    }

    private fun notificacion(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Modo semilla", NotificationManager.IMPORTANCE_LOW),
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Modo semilla")
            .setContentText("Repartiendo canales a los ayudantes")
            .setOngoing(true)
            .build()
    }

    companion object {
        const val NOTIFICATION_ID = 4100
        private const val CHANNEL_ID = "semilla"
        private const val EXTRA_USUARIO = "usuario"
        private const val EXTRA_CLAVE = "clave"

        /** Levanta el servicio con la semilla guardada en las preferencias. */
        fun start(context: Context) = startSeedService(context, "inicio")

        /** Levanta el servicio con la línea [usuario]/[clave] ya comprobada. */
        fun startWithCredentials(context: Context, usuario: String, clave: String) {
            runCatching {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, SemillaService::class.java)
                        .putExtra(EXTRA_USUARIO, usuario)
                        .putExtra(EXTRA_CLAVE, clave),
                )
            }.onFailure { Log.w("Semilla", "Android no dejó arrancar el servicio: ${it.message}") }
        }

        /** Detiene el servicio y la semilla. */
        fun stop(context: Context) {
            context.stopService(Intent(context, SemillaService::class.java))
            SeedManager.stop()
        }
    }
}
