/*
 * Lists what this device still has to allow so the app can keep running on its own: installing
 * updates, running without the battery limit and posting notifications. SemillaScreen polls it and
 * shows one button per missing entry ("instalar", "bateria", "avisos"), so a granted one drops out
 * on the next check.
 */
package app.matches

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.melvenia.app.data.UpdateInstaller

object PermissionChecker {

    /**
     * The battery entry appears only when a settings screen can lift the limit; POST_NOTIFICATIONS
     * is a runtime permission only from API 33, so older versions never list "avisos".
     */
    fun missingPermissions(context: Context): List<String> = buildList {
        if (!UpdateInstaller.canInstallPackages(context)) add("instalar")
        if (!UpdateInstaller.isBatteryOptimizationDisabled(context) && UpdateInstaller.canOpenBatterySettings(context)) add("bateria")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) add("avisos")
    }
}
