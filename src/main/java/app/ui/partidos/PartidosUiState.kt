package app.ui.partidos

import app.matches.MatchRepository.Match

/** Estado de UI de Partidos. */
internal data class PartidosUiState(
  val dia: Int = 0,
  val cargando: Boolean = true,
  val error: String? = null,
  val partidos: List<Match> = emptyList(),
  val ahora: Long = System.currentTimeMillis(),
)
