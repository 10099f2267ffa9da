/*
 * Looks up the match at the index and applies typeOf, which may return null. An index outside the
 * list throws IndexOutOfBoundsException.
 */
package app.ui.partidos

import app.matches.MatchRepository.Match

/** Tipo de contenido del ítem en la posición dada. */
internal class ItemTypeLambda(
  private val typeOf: (Match) -> Any?,
  private val matches: List<Match>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = typeOf(matches[index])
}
