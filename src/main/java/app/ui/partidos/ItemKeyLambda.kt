/*
 * Looks up the match at the index and applies the key extractor. An index outside the list throws
 * IndexOutOfBoundsException.
 */
package app.ui.partidos

import app.matches.MatchRepository.Match

/** Clave del ítem en la posición dada. */
internal class ItemKeyLambda(
  private val keyExtractor: (Match) -> Any,
  private val matches: List<Match>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = keyExtractor(matches[index])
}
