/*
 * Keeps match reminders in a StateFlow backed by a JSON string in shared preferences. ensureLoaded
 * reads the stored list once. toggle and takeDue call it first, build a new list and pass it to
 * save, which updates the flow and writes the JSON so observers and storage stay in step. takeDue
 * drops reminders that started over three hours ago and hands out one due reminder, removing it so
 * it is returned only once.
 */
package app.matches

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

object ReminderStore {

    /**
     * inicioMs is a start time in epoch milliseconds; takeDue compares it with
     * System.currentTimeMillis by default.
     */
    data class Recordatorio(val id: String, val inicioMs: Long, val titulo: String)

    private val reminders = MutableStateFlow<List<Recordatorio>>(emptyList())
    val remindersFlow: StateFlow<List<Recordatorio>> = reminders.asStateFlow()

    /**
     * Set before the read in ensureLoaded, so preferences are parsed once per process and later
     * calls reuse the in-memory list.
     */
    private var loaded = false

    // Keeps reminders whose start lies less than three hours in the past.
    fun filterActive(list: List<Recordatorio>, now: Long): List<Recordatorio> =
        list.filter { it.inicioMs > now - 3L * 60 * 60 * 1000 }

    // Earliest reminder that starts within the next minute or has already started.
    fun findNext(list: List<Recordatorio>, now: Long): Recordatorio? =
        list.filter { now >= it.inicioMs - 60_000L }.minByOrNull { it.inicioMs }

    /**
     * Null, blank or unparsable input gives an empty list; entries that are not objects or lack a
     * non-blank id are dropped, and a missing t reads as 0.
     */
    fun fromJson(stored: String?): List<Recordatorio> {
        if (stored.isNullOrBlank()) return emptyList()
        return runCatching {
            val data = JSONArray(stored)
            (0 until data.length()).mapNotNull { index ->
                val item = data.optJSONObject(index) ?: return@mapNotNull null
                val id = item.optString("id", "")
                if (id.isBlank()) null else Recordatorio(id, item.optLong("t", 0), item.optString("titulo", ""))
            }
        }.getOrNull() ?: emptyList()
    }

    fun toJson(list: List<Recordatorio>): String = JSONArray().apply {
        for (reminder in list) {
            put(
                JSONObject()
                    .put("id", reminder.id)
                    .put("t", reminder.inicioMs)
                    .put("titulo", reminder.titulo)
            )
        }
    }.toString()

    fun ensureLoaded(context: Context) {
        if (loaded) return
        loaded = true
        reminders.value = fromJson(prefs(context).getString("lista", null))
    }

    fun isScheduled(id: String): Boolean = reminders.value.any { it.id == id }

    /**
     * Removes the reminder if its id is already present, otherwise adds it; returns true only when
     * it was added.
     */
    fun toggle(context: Context, request: MatchModels.ReminderRequest): Boolean {
        ensureLoaded(context)
        val removing = isScheduled(request.id)
        val updated = (reminders.value.filter { it.id != request.id }) +
            (if (removing) emptyList() else listOf(Recordatorio(request.id, request.startMs, request.title)))
        save(context, updated)
        return !removing
    }

    /**
     * With now at 12:00, a reminder for 08:30 is pruned, one for 12:00:40 is due and removed, and
     * one for 12:05 stays; preferences are written only when the list actually changed.
     */
    fun takeDue(context: Context, now: Long = System.currentTimeMillis()): Recordatorio? {
        ensureLoaded(context)
        var updated = filterActive(reminders.value, now)
        val due = findNext(updated, now)
        if (due != null) updated = updated.filter { it.id != due.id }
        if (updated != reminders.value) save(context, updated)
        return due
    }

    private fun save(context: Context, list: List<Recordatorio>) {
        reminders.value = list
        prefs(context).edit().putString("lista", toJson(list)).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("partidos_recordatorios", Context.MODE_PRIVATE)
}
