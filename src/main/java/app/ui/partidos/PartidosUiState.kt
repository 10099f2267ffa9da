package app.ui.partidos

import app.matches.MatchRepository.Match

/** Estado de UI de Partidos. */
data class PartidosUiState(
  val day: Int = 0,
  val loading: Boolean = true,
  val error: String? = null,
  val matches: List<Match> = emptyList(),
  val now: Long = System.currentTimeMillis(),
)
