/*
 * Holds three composable lambdas as fields of one object, so each is created once: an update badge
 * laid out in a Row, plus settings and logout icons, all tinted from AppColors.
 */
package app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvenia.app.data.AppSettings

import app.ui.theme.AppColors

/**
 * Lambdas de la pantalla de inicio: la insignia de «actualización disponible»
 * y los íconos de los botones de ajustes y cerrar sesión.
 */
object HomeComposables {

    /**
     * Needs a RowScope receiver, so it can only be called inside a Row. It reads
     * AppSettings.latestVersionAvailable, which is backed by mutableStateOf, so the text
     * recomposes when that version changes. While the version is still empty, the label reads
     * "Actualización v disponible".
     */
    val updateBanner: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.SystemUpdate, null, Modifier.size(14.dp),
            tint = AppColors.accent()
        )
        Spacer(Modifier.width(5.dp))
        Text(
            "Actualización v${AppSettings.latestVersionAvailable} disponible",
            color = AppColors.accent(),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    val settingsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Settings, "Ajustes", tint = AppColors.iconTintColor())
    }

    /**
     * Uses the auto-mirrored exit icon, which flips in right-to-left layouts, and tints it with
     * the error color.
     */
    val logoutIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ExitToApp, "Cerrar sesión", tint = AppColors.error())
    }
}
