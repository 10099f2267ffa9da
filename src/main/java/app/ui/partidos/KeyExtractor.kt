/*
 * Gives each match its id as its key, either through keyOf or by calling the object as a function.
 */
package app.ui.partidos

import app.matches.MatchRepository.Match

/** Extractor de clave de ítem: el id del partido. */
internal object KeyExtractor : (Match) -> Any {
  fun keyOf(item: Match): Any = item.id

  override fun invoke(item: Match): Any = keyOf(item)
}
