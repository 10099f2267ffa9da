package app.ui.partidos

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import app.ui.theme.AppColors

/** Una opción elegible: texto, icono, color y la acción al elegirla. */
class ChoiceItem(
  val label: String,
  val icon: ImageVector,
  val color: Color = AppColors.optionDefault(),
  val onSelect: () -> Unit,
)
