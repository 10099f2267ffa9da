/*
 * Checks for a newer release, reuses or downloads its APK, confirms it is this app signed with the
 * installed app's certificates, and installs it, publishing each stage as text through statusFlow.
 * checkAndInstallUpdate drives the flow. installApk rejects a mismatched APK, then tries a root
 * shell install, then a PackageInstaller session if installing is allowed, and otherwise posts a
 * notification. The remaining helpers detect TV devices, report install and battery-optimization
 * state, and open the matching settings screens, falling back to general Settings. The only shared
 * state is the status string.
 */
package com.melvenia.app.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import icons.NotificationIcons
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import java.io.File

object UpdateInstaller {

    /**
     * Written by checkAndInstallUpdate, installApk and setStatusText, so observers see only the
     * latest stage; it stays empty until one of them writes.
     */
    private val _statusText = MutableStateFlow("")
    val statusFlow: StateFlow<String> = _statusText.asStateFlow()

    /**
     * The leanback feature alone is enough; otherwise a device whose current UI mode is television
     * also counts.
     */
    fun isTvDevice(context: Context): Boolean {
        val hasLeanback = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        if (hasLeanback) return true
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Below Android 8 there is no per-app install permission to query, so this returns true there,
     * which sends installApk to the session path.
     */
    fun canInstallPackages(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else true
    }

    /**
     * Checks the same two intents, in the same order, that openBatterySettings tries.
     */
    fun canOpenBatterySettings(context: Context): Boolean {
        return canResolveIntent(context, batteryOptimizationIntent(context)) ||
                canResolveIntent(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }

    fun isBatteryOptimizationDisabled(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun setStatusText(texto: String) {
        _statusText.value = texto
    }

    fun showNotification(context: Context, titulo: String, texto: String, intent: Intent?) {
        val nm = context.getSystemService(NotificationManager::class.java)!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before notify on Android 8+; creating it again with the same
            // id does not add a second channel.
            val channel = NotificationChannel("actualizacion", "Actualizaciones", NotificationManager.IMPORTANCE_HIGH)
            nm.createNotificationChannel(channel)
        }
        val pendingIntent: PendingIntent? = intent?.let {
            // NEW_TASK is needed to start an activity from a non-activity context;
            // FLAG_UPDATE_CURRENT lets a later call replace this intent's extras.
            PendingIntent.getActivity(context, 4202, it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val notification = NotificationCompat.Builder(context, "actualizacion")
            .setSmallIcon(NotificationIcons.smallIcon)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setAutoCancel(true)
            .apply { pendingIntent?.let { setContentIntent(it) } }
            .build()
        // The fixed id 4202 makes each new notification replace the previous one instead of
        // stacking.
        nm.notify(4202, notification)
    }

    fun openUnknownSourcesSettings(context: Context) {
        // Android 8+ opens the per-app unknown-sources page for this package; older versions only
        // have the global security screen.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        startIntentOrSettings(context, intent)
    }

    fun openBatterySettings(context: Context) {
        val batteryIntent = batteryOptimizationIntent(context)
        // The direct exemption request is used only if a non-Stub activity handles it, else the
        // list of all apps; a failed launch still falls back to Settings.
        val intent = if (canResolveIntent(context, batteryIntent)) {
            batteryIntent
        } else {
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        }
        startIntentOrSettings(context, intent)
    }

    private fun batteryOptimizationIntent(context: Context): Intent {
        return Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
    }

    // Stub activities only pretend to handle the intent, so they don't count
    private fun canResolveIntent(context: Context, intent: Intent): Boolean {
        val resolveInfo = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return resolveInfo != null && !resolveInfo.activityInfo.name.contains("Stub", ignoreCase = true)
    }

    private fun startIntentOrSettings(context: Context, intent: Intent) {
        // Any Throwable falls back to general Settings, and runCatching makes even that fallback
        // fail silently.
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (t: Throwable) {
            Log.w("AutoActualizador", "Este aparato no tiene ${intent.action}: se abren los Ajustes")
            runCatching { context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
    }

    suspend fun checkAndInstallUpdate(context: Context) {
        val check = UpdateManager.checkForUpdates()
        if (!check.hasUpdate) {
            // When the check is not OK, the status is left unchanged, so the previous message
            // stays visible.
            if (check.status == UpdateManager.UpdateStatus.OK) {
                _statusText.value = "al día (v${AppSettings.VERSION_NAME})"
            }
            return
        }
        _statusText.value = "bajando v${check.version}"
        // A fresh download, with an empty progress callback, starts only when no
        // already-downloaded APK is returned for this URL and version.
        val apk = UpdateManager.apkYaDescargado(check.downloadUrl, check.version, context)
            ?: UpdateManager.downloadApk(check.downloadUrl, check.version, context) { }
        if (apk == null) {
            _statusText.value = "no se pudo bajar v${check.version}; se reintenta"
            return
        }
        Log.i("AutoActualizador", "Versión ${check.version} bajada: se instala")
        installApk(context, apk, check.version)
    }

    private suspend fun installApk(context: Context, file: File, version: String) {
        // The steps run on the IO dispatcher in a fixed order: signature check, root install,
        // installer session, permission notification.
        withContext(Dispatchers.IO) {
            if (!apkMatchesInstalledApp(context, file)) {
                Log.w("AutoActualizador", "El APK de la v${version} no corresponde a esta app: no se instala")
                file.delete()
                _statusText.value = "no se pudo instalar v${version}: el APK no corresponde a esta app"
                return@withContext
            }
            if (rootInstallApk(file)) {
                _statusText.value = "instalada v${version} (root)"
            } else if (canInstallPackages(context)) {
                var sessionId = -1
                try {
                    val packageManager = context.packageManager
                    val installer = packageManager.packageInstaller
                    // setAppPackageName ties the session to this package, so the installer fails
                    // an APK for any other package.
                    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                    params.setAppPackageName(context.packageName)
                    val sdk = Build.VERSION.SDK_INT
                    if (sdk >= Build.VERSION_CODES.S) {
                        // On Android 12+ this asks to skip the confirmation dialog; the system
                        // decides whether to honor it, otherwise the user is still prompted.
                        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                    }
                    sessionId = installer.createSession(params)
                    // The whole file is streamed as one entry of its exact length; fsync flushes
                    // it before commit, and use closes the session afterwards.
                    installer.openSession(sessionId).use { session ->
                        session.openWrite("base.apk", 0, file.length()).use { writeStream ->
                            file.inputStream().use { it.copyTo(writeStream) }
                            session.fsync(writeStream)
                        }
                        // The installer fills in the result extras, so the intent must be mutable on Android 12+
                        val mutableFlags = PendingIntent.FLAG_UPDATE_CURRENT or
                                if (sdk >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                        // The session id as request code gives each session its own PendingIntent;
                        // the version extra travels with the result broadcast.
                        val pendingIntent = PendingIntent.getBroadcast(context, sessionId, Intent(context, ResultadoInstalacion::class.java).setAction("com.melvenia.app.RESULTADO_INSTALACION").putExtra("version", version), mutableFlags)
                        session.commit(pendingIntent.intentSender)
                    }
                    // This only means the session was committed; the real outcome arrives later
                    // through the broadcast.
                    _statusText.value = "instalando v${version}"
                } catch (e: Exception) {
                    Log.w("AutoActualizador", "La sesión de instalación falló: ${e.message}")
                    // A session that failed before its commit is abandoned, so its staged APK goes.
                    if (sessionId != -1) runCatching { context.packageManager.packageInstaller.abandonSession(sessionId) }
                    _statusText.value = "no se pudo instalar v${version}: ${e.message}"
                }
            } else {
                // The APK is kept, and the notification has no tap action, so the user must open
                // the app to grant the permission.
                _statusText.value = "v${version} lista: falta el permiso de instalar"
                showNotification(context, "Falta el permiso de instalar", "Abre MASTV P2P y dale el permiso para instalar la v${version}", null)
            }
        }
    }

    // The downloaded APK must be this same app, signed with the same certificates as the installed one
    @Suppress("DEPRECATION")
    private fun apkMatchesInstalledApp(context: Context, file: File): Boolean {
        val pm = context.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        // A file that cannot be parsed as a package yields null and counts as no match.
        val archive = pm.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
        if (archive.packageName != context.packageName) return false
        val installed = pm.getPackageInfo(context.packageName, flags)
        val archiveSigners = signersOf(archive)
        // The empty check stops two empty signer sets from matching; sets are compared whole, so
        // an APK signed by {A} does not match an app signed by {A, B}.
        return archiveSigners.isNotEmpty() && archiveSigners == signersOf(installed)
    }

    /**
     * Missing signing info gives an empty set, which apkMatchesInstalledApp treats as a mismatch.
     */
    @Suppress("DEPRECATION")
    private fun signersOf(info: PackageInfo): Set<Signature> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners?.toSet().orEmpty()
        else info.signatures?.toSet().orEmpty()

    private suspend fun rootInstallApk(file: File): Boolean {
        // Root is tried only if an su binary exists at one of these fixed paths.
        val hasSu = listOf("/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su", "/system/sbin/su", "/vendor/bin/su").any { File(it).exists() }
        if (!hasSu) return false
        return try {
            // The APK goes to pm install through stdin, with -S giving its byte size and -r
            // replacing the installed app; stderr is merged so the output check sees both streams.
            val process = ProcessBuilder("su", "-c", "cat '${file.absolutePath}' | pm install -r -S ${file.length()}")
                .redirectErrorStream(true).start()
            // Polls every 500 ms for up to 180000 ms, at most 360 checks, suspending between
            // checks rather than blocking the thread.
            val timeout = 180_000L
            var waited = 0L
            val step = 500L
            // exitValue() throws while the process is still running
            // A cancelled caller stops su too.
            while (waited < timeout && runCatching { process.exitValue() }.isFailure) {
                try { delay(step) } catch (e: CancellationException) { process.destroy(); throw e }
                waited += step
            }
            // If su is still running after three minutes, it is killed and the install counts as
            // failed.
            if (runCatching { process.exitValue() }.isFailure) { process.destroy(); return false }
            val output = process.inputStream.bufferedReader().readText()
            // Success needs both a zero exit code and the word Success in pm's output.
            val success = process.exitValue() == 0 && output.contains("Success")
            Log.i("AutoActualizador", if (success) "Instalada con root" else "Root no instaló: ${output.take(120)}")
            success
        } catch (t: Exception) {
            // Cancellation goes on to the caller, so no session install follows it.
            if (t is CancellationException) throw t
            Log.w("AutoActualizador", "Root no disponible: ${t.message}")
            false
        }
    }
}
