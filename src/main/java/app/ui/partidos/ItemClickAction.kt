/*
 * Captures one match with the click handler, so it can be passed as a no-argument callback that
 * later reports that match.
 */
package app.ui.partidos

import app.matches.MatchRepository.Match

/** Acción de clic de ítem: pasa el partido al manejador de clic. */
internal class ItemClickAction(private val onClick: (Match) -> Unit, private val match: Match) :
  () -> Unit {
  override fun invoke() {
    onClick(match)
  }
}
