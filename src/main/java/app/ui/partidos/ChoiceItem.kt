package app.ui.partidos

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import app.ui.theme.AppColors

/** Una opción elegible: texto, icono, color y la acción al elegirla. */
internal class ChoiceItem(
  val texto: String,
  val icono: ImageVector,
  val color: Color = AppColors.optionDefault(),
  val alElegir: () -> Unit,
)
