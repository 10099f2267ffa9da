/*
 * Keeps the match state and list so the header can be built outside composition. Calling invoke
 * inside a lazy item scope passes that state and the current match count to showSection.
 */
package app.ui.partidos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.matches.MatchRepository.Match
import app.matches.MatchRepository.MatchState

/**
 * Cabecera de la lista como clase con [LazyItemScope.invoke]. Delega en el `@Composable
 * showSection` con el número de partidos; la cabecera vive dentro de la lista perezosa.
 */
internal class ListHeaderItem(
  private val state: MatchState,
  private val matches: List<Match>,
) {
  @Composable
  fun LazyItemScope.invoke() {
    showSection(state, matches.size)
  }
}
