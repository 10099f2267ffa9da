/*
 * The match model under the names the matches screen imports (app.data.Partidos.*); each one is
 * the MatchRepository type that the panel schedule is parsed into.
 */
package app.data.Partidos

import app.matches.MatchRepository

typealias Partido = MatchRepository.Match
typealias ChannelEntry = MatchRepository.ChannelEntry
typealias MatchState = MatchRepository.MatchState
