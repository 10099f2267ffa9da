/*
 * Handles the status broadcast that PackageInstaller sends after an update install attempt, and
 * reports progress through UpdateInstaller.statusText. When the system needs the user to confirm,
 * it tries to open the confirm screen and also posts a notification carrying the same intent. On a
 * conflict or incompatibility failure, it deletes the cached update APKs.
 */
package com.melvenia.app.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/**
 * Recibe el resultado de cada intento de instalación de una actualización.
 */
class ResultadoInstalacion : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val version = intent.getStringExtra("version").orEmpty()
        val estado = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE
        )

        if (estado == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Without the confirm intent there is nothing to show, so the receiver returns and
            // leaves statusText unchanged.
            val confirmar = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                ?: return
            UpdateInstaller.setStatusText("v$version lista: falta pulsar Instalar")
            val aperturaOk = runCatching {
                // The intent is copied and given FLAG_ACTIVITY_NEW_TASK because a receiver's
                // context has no task. If the start throws, runCatching catches it, and the
                // outcome is only logged through aperturaOk.
                context.startActivity(Intent(confirmar).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.isSuccess
            UpdateInstaller.showNotification(
                context,
                "Actualización de MASTV P2P",
                "Toca para instalar la v$version",
                confirmar
            )
            Log.i("AutoActualizador", "El sistema pide confirmar la v$version (ventana abierta: $aperturaOk)")
        } else if (estado == PackageInstaller.STATUS_SUCCESS) {
            UpdateInstaller.setStatusText("instalada v$version")
        } else {
            val mensaje = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
            Log.w("AutoActualizador", "Instalación de v$version: estado $estado ${mensaje ?: ""}")
            UpdateInstaller.setStatusText("no se instaló v$version (${estado})")
            if (estado == PackageInstaller.STATUS_FAILURE_CONFLICT
                || estado == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE
            ) {
                // Borra los APK descargados que quedaron en la caché.
                runCatching {
                    context.cacheDir.listFiles { f -> f.name.startsWith("mastv_update") }
                        ?.forEach { it.delete() }
                }
            }
        }
    }
}
