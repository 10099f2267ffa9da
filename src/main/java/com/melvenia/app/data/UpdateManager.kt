/*
 * Asks the panel which app version is current and which is the oldest still allowed, and
 * downloads the APK of a newer version. checkForUpdates compares the panel's answer with
 * AppSettings.VERSION_NAME. comprobarAlArrancar runs that check at startup, saves it through
 * PreferencesManager (the saved answer stands in when the panel cannot be reached) and publishes
 * it in AppSettings, where a version below the minimum turns on the forced update. APKs are kept
 * under filesDir/actualizaciones, one file per version and address; a download is written to a
 * .part file and renamed when complete, so only whole files are ever found again.
 */
package com.melvenia.app.data

import android.content.Context
import android.util.Log
import com.melvenia.app.data.preferences.PreferencesManager
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Comprobación de versión en el panel y descarga del APK nuevo.
 */
object UpdateManager {

    enum class UpdateStatus { OK, ERROR }

    /** Respuesta del panel: [version] actual, dirección del APK y [minima] versión permitida. */
    data class UpdateCheck(
        val status: UpdateStatus,
        val hasUpdate: Boolean = false,
        val version: String = "",
        val downloadUrl: String = "",
        val minima: String = "",
    )

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Pregunta al panel por la versión; ERROR si no responde o la respuesta no sirve. */
    suspend fun checkForUpdates(): UpdateCheck = withContext(Dispatchers.IO) {
        runCatching {
            val url = "${ServerConfig.PANEL_APP}/version?v=${AppSettings.VERSION_NAME}"
            val json = client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                check(r.isSuccessful) { "El servidor respondió ${r.code}" }
                JSONObject(r.body!!.string())
            }
            val version = json.getString("version")
            UpdateCheck(
                status = UpdateStatus.OK,
                hasUpdate = esMasNueva(version, AppSettings.VERSION_NAME),
                version = version,
                downloadUrl = json.optString("url"),
                minima = json.optString("minima"),
            )
        }.getOrElse {
            Log.w("AutoActualizador", "No se pudo comprobar la versión: ${it.message}")
            UpdateCheck(UpdateStatus.ERROR)
        }
    }

    /**
     * Comprueba al arrancar y lo deja en [AppSettings]; sin respuesta vale la última comprobación
     * guardada, así una actualización obligatoria sigue en pie sin conexión.
     */
    suspend fun comprobarAlArrancar(prefs: PreferencesManager) {
        val check = checkForUpdates()
        if (check.status == UpdateStatus.OK) {
            runCatching { prefs.guardarComprobacionDeActualizacion(check.version, check.downloadUrl, check.minima) }
            aplicar(check.version, check.downloadUrl, check.minima)
        } else {
            val guardada = runCatching { prefs.comprobacionDeActualizacion() }.getOrNull() ?: return
            if (guardada.cuando > 0L) aplicar(guardada.version, guardada.url, guardada.minima)
        }
    }

    private fun aplicar(version: String, url: String, minima: String) {
        AppSettings.latestVersionAvailable = version
        AppSettings.updateDownloadUrl = url
        AppSettings.updateAvailable = esMasNueva(version, AppSettings.VERSION_NAME)
        AppSettings.actualizacionObligatoria = minima.isNotEmpty() && esMasNueva(minima, AppSettings.VERSION_NAME)
    }

    /** El APK de [version] bajado antes desde [url], si está completo. */
    fun apkYaDescargado(url: String, version: String, context: Context): File? =
        apkFile(url, version, context).takeIf { it.isFile && it.length() > 0L }

    /**
     * Baja el APK de [url]; [onProgress] recibe el porcentaje (0–100) cuando se conoce el tamaño.
     * Devuelve null si falla.
     */
    suspend fun downloadApk(url: String, version: String, context: Context, onProgress: (Int) -> Unit): File? =
        withContext(Dispatchers.IO) {
            val destino = apkFile(url, version, context)
            val parcial = File(destino.path + ".part")
            runCatching {
                client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                    check(r.isSuccessful) { "El servidor respondió ${r.code}" }
                    val body = r.body!!
                    val total = body.contentLength()
                    body.byteStream().use { input ->
                        parcial.outputStream().use { out ->
                            val buf = ByteArray(8192)
                            var hecho = 0L
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                hecho += n
                                if (total > 0) onProgress((hecho * 100 / total).toInt())
                            }
                        }
                    }
                }
                check(parcial.length() > 0L) { "APK vacío" }
                // Los APK de otras versiones ya no hacen falta.
                destino.parentFile?.listFiles()?.filter { it != parcial }?.forEach { it.delete() }
                check(parcial.renameTo(destino)) { "No se pudo guardar el APK" }
                destino
            }.onFailure {
                Log.w("AutoActualizador", "No se pudo bajar v$version: ${it.message}")
                parcial.delete()
            }.getOrNull()
        }

    private fun apkFile(url: String, version: String, context: Context): File {
        val dir = File(context.filesDir, "actualizaciones").apply { mkdirs() }
        val seguro = version.filter { it.isLetterOrDigit() || it == '.' }
        return File(dir, "app-$seguro-${Integer.toHexString(url.hashCode())}.apk")
    }

    /** Compara versiones por números: "0.3.10" es más nueva que "0.3.9". */
    fun esMasNueva(a: String, b: String): Boolean {
        val x = a.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }
}
