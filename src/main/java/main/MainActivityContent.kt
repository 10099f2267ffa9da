/*
 * The content MainActivity hands to setContent: the app's navigation graph inside a Material theme
 * built from the app palette (dark scheme), over the app background.
 */
package main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.navigation.AppNavigation
import app.ui.theme.AppAccent
import app.ui.theme.AppBackground
import app.ui.theme.AppError
import app.ui.theme.AppPrimary
import app.ui.theme.AppSurface
import app.ui.theme.AppText
import app.ui.theme.AppTextSecondary

/**
 * The scheme is built once when the object is initialised, not on every composition of `content`.
 */
object MainActivityContent {
    /**
     * Colour roles not given here keep Material 3's dark defaults.
     */
    private val esquema = darkColorScheme(
        primary = AppPrimary,
        onPrimary = AppText,
        secondary = AppAccent,
        onSecondary = AppText,
        background = AppBackground,
        onBackground = AppText,
        surface = AppSurface,
        onSurface = AppText,
        onSurfaceVariant = AppTextSecondary,
        error = AppError,
    )

    /**
     * A lambda value, not a function, so it can be handed as-is to `setContent`.
     */
    val content: @Composable () -> Unit = {
        MaterialTheme(colorScheme = esquema) {
            // The background sits under the whole navigation graph, so screens that paint no
            // background of their own show `AppBackground`.
            Box(Modifier.fillMaxSize().background(AppBackground)) {
                AppNavigation()
            }
        }
    }
}
