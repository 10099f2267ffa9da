/*
 * Shared match model types. ReminderRequest is what ReminderStore.toggle needs to store a
 * reminder: the match id, its start in epoch milliseconds and the title shown when it is due.
 * MatchRepository.Match implements it, so a match from the list can be passed as it is.
 */
package app.matches

object MatchModels {

    /** Datos de un partido para ponerle o quitarle un recordatorio. */
    interface ReminderRequest {
        val id: String
        val startMs: Long
        val title: String
    }
}
