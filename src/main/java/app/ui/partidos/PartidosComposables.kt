/*
 * Holds two composable lambdas for the matches screen, created once as object properties so every
 * use shares the same instance. Both read their color from AppColors.foreground() each time they
 * are composed.
 */
package app.ui.partidos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.ui.theme.AppColors

/** Lambdas composables de la pantalla de Partidos. */
internal object PartidosComposables {

  /**
   * Back arrow icon with "Atrás" as its content description.
   */
  val backIcon: @Composable () -> Unit =
    { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás", tint = AppColors.foreground()) }

  /**
   * The RowScope receiver lets this fill a content slot laid out as a row, such as a Material
   * button's content.
   */
  val cancelButton: @Composable RowScope.() -> Unit =
    { Text("Cancelar", color = AppColors.foreground()) }
}
