/*
 * Renders one row of the matches list by its index. It marks the match as reminded when its id is
 * in remindedIds and as selected when its id equals selectedId. It then passes the match and the
 * shared now timestamp to showFila.
 */
package app.ui.partidos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.matches.MatchRepository.Match

/**
 * Ítem de partido de la lista. Clase con [LazyItemScope.invoke] que delega en el `@Composable
 * showFila`; el clic se arma con [ItemClickAction].
 */
internal class ItemContent(
  private val matches: List<Match>,
  private val now: Long,
  private val remindedIds: Set<String>,
  private val selectedId: String?,
  private val onClick: (Match) -> Unit,
) {
  @Composable
  fun LazyItemScope.invoke(index: Int) {
    val m = matches[index]
    // Each row builds its own ItemClickAction bound to this match, so a click reports the row's
    // match.
    showFila(
      m,
      now,
      m.id in remindedIds,
      selected = m.id == selectedId,
      onClick = ItemClickAction(onClick, m),
    )
  }
}
