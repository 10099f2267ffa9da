/*
 * Persists the app's user state in one Jetpack DataStore: saved accounts, last session, seed-mode
 * user, a per-install id and secret, channel/movie/series favorites, recents, per-profile parental
 * settings, the last update check and renderer choices. Lists and maps are stored as Gson JSON
 * strings, and every read falls back to an empty value when the key is missing or the JSON cannot
 * be parsed. Flows re-map each DataStore emission, while one-shot reads take `first()`. Updates
 * read, modify and write inside a single `edit` transaction, so concurrent toggles build on the
 * latest stored value. Some writers also copy the saved values into `AppSettings`.
 */
package com.melvenia.app.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import app.prefs.dataStore
import com.google.gson.Gson
import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.model.SavedUser
import java.security.SecureRandom
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Almacén persistente con Jetpack DataStore:
 * reproductor, sesión, usuarios guardados, favoritos, recientes y control parental.
 */
class PreferencesManager(private val context: Context) {

    internal val gson = Gson()

    /**
     * Every DataStore emission re-parses the whole user list, including emissions caused by
     * changes to unrelated keys.
     */
    val savedUsersFlow: Flow<List<SavedUser>> = context.dataStore.data.map { getSavedUsersNow(it) }

    val lastUsernameFlow: Flow<String?> = context.dataStore.data.map { it[LAST_USER_KEY] }

    /**
     * An empty string means that no user is in seed mode.
     */
    val modoSemillaFlow: Flow<String> = context.dataStore.data.map { it[MODO_SEMILLA_KEY] ?: "" }

    /**
     * Stored as the text "true" or "false". A missing key or any other text reads as false.
     */
    val semillaPorAparatoFlow: Flow<Boolean> = context.dataStore.data.map { it[SEMILLA_APARATO_KEY] == "true" }

    /**
     * A missing key decodes as "[]" and malformed JSON as an empty list. The newest toggled id
     * comes first because `toggleFavorite` inserts at index 0.
     */
    val favoritesFlow: Flow<List<Int>> = context.dataStore.data.map { prefs ->
        runCatching {
            gson.fromJson(prefs[FAVORITES_KEY] ?: "[]", Array<Int>::class.java).toList()
        }.getOrElse { emptyList() }
    }

    /**
     * Decoded the same way as `favoritesFlow`, but for movie stream ids.
     */
    val vodFavoritesFlow: Flow<List<Int>> = context.dataStore.data.map { prefs ->
        runCatching {
            gson.fromJson(prefs[VOD_FAVORITES_KEY] ?: "[]", Array<Int>::class.java).toList()
        }.getOrElse { emptyList() }
    }

    /**
     * Decoded the same way as `favoritesFlow`, but for series ids.
     */
    val seriesFavoritesFlow: Flow<List<Int>> = context.dataStore.data.map { prefs ->
        runCatching {
            gson.fromJson(prefs[SERIES_FAVORITES_KEY] ?: "[]", Array<Int>::class.java).toList()
        }.getOrElse { emptyList() }
    }

    /**
     * Newest first, and at most `MAX_RECENTS` long once `addToRecents` has written it.
     */
    val recentsFlow: Flow<List<Int>> = context.dataStore.data.map { prefs ->
        runCatching {
            gson.fromJson(prefs[RECENTS_KEY] ?: "[]", Array<Int>::class.java).toList()
        }.getOrElse { emptyList() }
    }

    /** Guarda [username] como la última sesión activa. */
    suspend fun saveLastSession(username: String) {
        context.dataStore.edit { it[LAST_USER_KEY] = username }
    }

    suspend fun clearLastSession() {
        context.dataStore.edit { it.remove(LAST_USER_KEY) }
    }

    /**
     * An account is identified by the pair (username, url). Any earlier entry with the same
     * pair is dropped and the new one goes to the front. Example: [A@x, B@y] plus A@x gives [A@x,
     * B@y], while A@z gives [A@z, A@x, B@y].
     */
    suspend fun saveUser(user: SavedUser) {
        context.dataStore.edit { prefs ->
            val list = getSavedUsersNow(prefs).toMutableList()
            list.removeAll { it.username == user.username && it.url == user.url }
            list.add(0, user)
            prefs[SAVED_USERS_KEY] = gson.toJson(list)
        }
    }

    /**
     * Uses the same (username, url) match as `saveUser`. If nothing matches, the list is
     * rewritten unchanged, and stored JSON that cannot be parsed reads as empty, so it is replaced
     * with "[]".
     */
    suspend fun deleteUser(user: SavedUser) {
        context.dataStore.edit { prefs ->
            val list = getSavedUsersNow(prefs).toMutableList()
            list.removeAll { it.username == user.username && it.url == user.url }
            prefs[SAVED_USERS_KEY] = gson.toJson(list)
        }
    }

    /* ── Modo por usuario: semilla ─────────────────────────── */

    /** "" = ningún usuario en modo semilla; si no, el username semilla. */
    suspend fun setModoSemilla(username: String) {
        // Only one seed user is kept, so each call replaces the previous one.
        context.dataStore.edit { it[MODO_SEMILLA_KEY] = username }
    }

    /** Id + secreto de ESTA instalación. Se crea al primer uso. */
    suspend fun aparato(): Pair<String, String> {
        // Reads a snapshot first so that an existing pair is returned without writing.
        val prefs = context.dataStore.data.first()
        val id = prefs[APARATO_ID_KEY]
        val secreto = prefs[APARATO_SECRETO_KEY]
        if (!id.isNullOrEmpty() && !secreto.isNullOrEmpty()) {
            return id to secreto
        }
        // This point is reached when either value is missing or empty, and then both are
        // regenerated. The id is 16 random bytes (32 hex characters) and the secret is 32 bytes
        // (64 hex characters); `%02x` yields two digits even for negative bytes.
        val r = SecureRandom()
        // n bytes aleatorios en hexadecimal
        fun hex(n: Int): String = ByteArray(n).also(r::nextBytes)
            .joinToString("") { b -> "%02x".format(b) }
        val nuevo = context.dataStore.edit {
            // A pair that another caller stored since the snapshot is kept, so both get the same.
            if (it[APARATO_ID_KEY].isNullOrEmpty() || it[APARATO_SECRETO_KEY].isNullOrEmpty()) {
                it[APARATO_ID_KEY] = hex(16)
                it[APARATO_SECRETO_KEY] = hex(32)
            }
        }
        // `edit` returns the preferences as committed by this transaction, and both keys are set
        // in them, so the `!!` cannot fail here.
        return nuevo[APARATO_ID_KEY]!! to nuevo[APARATO_SECRETO_KEY]!!
    }

    /** Activa o desactiva el modo semilla por aparato. */
    suspend fun setSemillaPorAparato(si: Boolean) {
        context.dataStore.edit { it[SEMILLA_APARATO_KEY] = si.toString() }
    }

    /** La cuenta en modo semilla (si hay una). */
    suspend fun cuentaSemilla(): SavedUser? {
        // Two separate reads. The account is matched by username only, ignoring url, and the
        // first saved match wins. The result is null for "" or when no saved account has that
        // name.
        val nombre = modoSemillaFlow.first()
        if (nombre.isEmpty()) return null
        return savedUsersFlow.first().firstOrNull { it.username == nombre }
    }

    /* ── Favoritos (id_canal) ──────────────────────────────── */

    /** Añade o quita el canal de favoritos. */
    suspend fun toggleFavorite(canalId: Int) {
        // Toggles membership inside one transaction: a present id is removed and an absent id is
        // prepended. Example: [7, 3] toggling 3 gives [7], and toggling 9 gives [9, 7, 3].
        context.dataStore.edit { prefs ->
            val json = prefs[FAVORITES_KEY] ?: "[]"
            val favoritos = runCatching {
                gson.fromJson(json, Array<Int>::class.java).toMutableList()
            }.getOrElse { mutableListOf() }
            if (canalId in favoritos) favoritos.remove(canalId) else favoritos.add(0, canalId)
            prefs[FAVORITES_KEY] = gson.toJson(favoritos)
        }
    }

    /* ── Películas favoritas (stream_id) ───────────────────── */

    suspend fun toggleVodFavorite(streamId: Int) {
        // Same toggle logic as `toggleFavorite`, applied to the movie favorites key.
        context.dataStore.edit { prefs ->
            val json = prefs[VOD_FAVORITES_KEY] ?: "[]"
            val favoritos = runCatching {
                gson.fromJson(json, Array<Int>::class.java).toMutableList()
            }.getOrElse { mutableListOf() }
            if (streamId in favoritos) favoritos.remove(streamId) else favoritos.add(0, streamId)
            prefs[VOD_FAVORITES_KEY] = gson.toJson(favoritos)
        }
    }

    /* ── Series favoritas (series_id) ──────────────────────── */

    suspend fun toggleSeriesFavorite(seriesId: Int) {
        // Same toggle logic, applied to the series key.
        context.dataStore.edit { prefs ->
            val json = prefs[SERIES_FAVORITES_KEY] ?: "[]"
            val favoritos = runCatching {
                gson.fromJson(json, Array<Int>::class.java).toMutableList()
            }.getOrElse { mutableListOf() }
            if (seriesId in favoritos) favoritos.remove(seriesId) else favoritos.add(0, seriesId)
            prefs[SERIES_FAVORITES_KEY] = gson.toJson(favoritos)
        }
    }

    /* ── Vistos recientemente (id_canal) ───────────────────── */

    /** Añade al principio de la lista. Evita duplicados y mantiene MAX_RECENTS. */
    suspend fun addToRecents(canalId: Int) {
        // Removing the id before prepending it moves a repeated channel to the front without
        // making the list longer. Example: with 10 stored ids, adding a new one gives 11, and the
        // oldest is then dropped.
        context.dataStore.edit { prefs ->
            val json = prefs[RECENTS_KEY] ?: "[]"
            val recientes = runCatching {
                gson.fromJson(json, Array<Int>::class.java).toMutableList()
            }.getOrElse { mutableListOf() }
            recientes.remove(canalId)
            recientes.add(0, canalId)
            // Clearing the `subList` view trims the backing list in place from index `MAX_RECENTS`
            // onward.
            if (recientes.size > MAX_RECENTS) recientes.subList(MAX_RECENTS, recientes.size).clear()
            prefs[RECENTS_KEY] = gson.toJson(recientes)
        }
    }

    /**
     * Shared by `savedUsersFlow` and both account writers, so all three treat a missing key or
     * unparseable JSON as no accounts.
     */
    private fun getSavedUsersNow(prefs: Preferences): List<SavedUser> {
        val json = prefs[SAVED_USERS_KEY] ?: return emptyList()
        return runCatching { gson.fromJson(json, Array<SavedUser>::class.java).toList() }
            .getOrElse { emptyList() }
    }

    /* ── Control parental por perfil ───────────────────────── */

    /**
     * Lee el ajuste parental guardado para [usuario] (cada perfil el suyo) y lo
     * carga a [AppSettings]. Migración: si todavía no hay ajuste por usuario
     * pero sí el global antiguo, se hereda ese PIN/estado para no perderlo.
     */
    suspend fun cargarParentalDe(usuario: String, settings: AppSettings) {
        // Resolution order: this user's entry, then the legacy global keys but only while no
        // profile has any entry, and otherwise the defaults (off, empty PIN). Once any profile has
        // saved, the legacy keys are ignored for every profile. Loading never writes the inherited
        // values back.
        val prefs = context.dataStore.data.first()
        val mapa = mapaParental(prefs)
        val ajuste = mapa[usuario] ?: if (mapa.isEmpty()) {
            AjusteParental(
                activo = prefs[PARENTAL_ENABLED_KEY] == "true",
                pin = prefs[PARENTAL_PIN_KEY] ?: ""
            )
        } else {
            AjusteParental()
        }
        // Writes into the `settings` argument, unlike `guardarParentalDe`, which writes into
        // `AppSettings` itself.
        settings.parentalEnabled = ajuste.activo
        settings.parentalPin = ajuste.pin
    }

    /** Guarda el ajuste parental de [usuario] y lo aplica a [AppSettings]. */
    suspend fun guardarParentalDe(usuario: String, activo: Boolean, pin: String) {
        // Rewrites the whole map inside one transaction, keeping other profiles' entries.
        // `AppSettings` is updated only after the edit has returned.
        context.dataStore.edit { prefs ->
            val mapa = mapaParental(prefs).toMutableMap()
            mapa[usuario] = AjusteParental(activo, pin)
            prefs[PARENTAL_POR_USUARIO_KEY] = aJson(mapa)
        }
        AppSettings.parentalEnabled = activo
        AppSettings.parentalPin = pin
    }

    /**
     * Gson decodes the object into nested maps with Boolean and String values. Only a real boolean
     * true enables control, and a non-string PIN becomes "". A wrong shape throws inside
     * `runCatching` and yields an empty map, which makes `cargarParentalDe` fall back to the
     * legacy keys.
     */
    private fun mapaParental(prefs: Preferences): Map<String, AjusteParental> {
        val json = prefs[PARENTAL_POR_USUARIO_KEY] ?: return emptyMap()
        return runCatching {
            @Suppress("UNCHECKED_CAST")
            val crudo = gson.fromJson(json, HashMap::class.java) as Map<String, Map<String, Any?>>
            crudo.mapValues { (_, v) ->
                AjusteParental(
                    activo = v[CLAVE_ACTIVO] == true,
                    pin = v[CLAVE_PIN] as? String ?: ""
                )
            }
        }.getOrElse { emptyMap() }
    }

    /**
     * Produces the nested-map shape that `mapaParental` reads back, using the same two field
     * names.
     */
    private fun aJson(mapa: Map<String, AjusteParental>): String {
        val crudo = mapa.mapValues { (_, v) -> mapOf(CLAVE_ACTIVO to v.activo, CLAVE_PIN to v.pin) }
        return gson.toJson(crudo)
    }

    /**
     * The defaults mean control is off and there is no PIN.
     */
    private data class AjusteParental(val activo: Boolean = false, val pin: String = "")

    /**
     * Field names inside each profile's JSON object, shared by the reader and the writer.
     */
    private val CLAVE_ACTIVO = "activo"
    private val CLAVE_PIN = "pin"

    /* ── Comprobación de actualización ─────────────────────── */

    /** Resultado guardado de la última comprobación de versión. */
    data class ComprobacionGuardada(
        val cuando: Long,
        val version: String,
        val url: String,
        val minima: String,
    )

    /**
     * Missing values become 0L and "", so a `cuando` of 0 means no check has been stored.
     */
    suspend fun comprobacionDeActualizacion(): ComprobacionGuardada {
        val prefs = context.dataStore.data.first()
        return ComprobacionGuardada(
            cuando = prefs[UPDATE_CHECKED_AT_KEY] ?: 0L,
            version = prefs[UPDATE_VERSION_KEY] ?: "",
            url = prefs[UPDATE_URL_KEY] ?: "",
            minima = prefs[UPDATE_MINIMA_KEY] ?: "",
        )
    }

    /**
     * Records the current wall-clock time as the check time. A null `minima` is stored as "",
     * which matches what the reader returns for a missing key.
     */
    suspend fun guardarComprobacionDeActualizacion(version: String, url: String, minima: String? = null) {
        context.dataStore.edit {
            it[UPDATE_CHECKED_AT_KEY] = System.currentTimeMillis()
            it[UPDATE_VERSION_KEY] = version
            it[UPDATE_URL_KEY] = url
            it[UPDATE_MINIMA_KEY] = minima ?: ""
        }
    }

    /* ── Reproductores ─────────────────────────────────────── */

    suspend fun loadSettingsInto(settings: AppSettings) {
        // A renderer that was never saved reads as "default".
        val prefs = context.dataStore.data.first()
        settings.playerRendererChannels = prefs[RENDERER_CHANNELS_KEY] ?: AppSettings.RENDERER_DEFAULT
        settings.playerRendererMovies = prefs[RENDERER_MOVIES_KEY] ?: AppSettings.RENDERER_DEFAULT
        settings.playerRendererSeries = prefs[RENDERER_SERIES_KEY] ?: AppSettings.RENDERER_DEFAULT
    }

    /**
     * The values are persisted first and then mirrored into `AppSettings`.
     */
    suspend fun saveSettings(rendererChannels: String, rendererMovies: String, rendererSeries: String) {
        context.dataStore.edit {
            it[RENDERER_CHANNELS_KEY] = rendererChannels
            it[RENDERER_MOVIES_KEY] = rendererMovies
            it[RENDERER_SERIES_KEY] = rendererSeries
        }
        AppSettings.playerRendererChannels = rendererChannels
        AppSettings.playerRendererMovies = rendererMovies
        AppSettings.playerRendererSeries = rendererSeries
    }

    companion object {
        const val MAX_RECENTS = 10

        /**
         * These strings are the on-disk key names, so renaming one leaves its stored value
         * unreachable.
         */
        internal val SAVED_USERS_KEY = stringPreferencesKey("saved_users")
        internal val LAST_USER_KEY = stringPreferencesKey("last_username")
        internal val MODO_SEMILLA_KEY = stringPreferencesKey("modo_semilla_usuario")
        internal val APARATO_ID_KEY = stringPreferencesKey("aparato_id")
        internal val APARATO_SECRETO_KEY = stringPreferencesKey("aparato_secreto")
        internal val SEMILLA_APARATO_KEY = stringPreferencesKey("semilla_por_aparato")
        internal val FAVORITES_KEY = stringPreferencesKey("channel_favorites")
        internal val VOD_FAVORITES_KEY = stringPreferencesKey("vod_favorites")
        internal val SERIES_FAVORITES_KEY = stringPreferencesKey("series_favorites")
        internal val RECENTS_KEY = stringPreferencesKey("channel_recents")
        private val PARENTAL_POR_USUARIO_KEY = stringPreferencesKey("parental_por_usuario")
        // Claves antiguas (control parental global previo); se leen solo para
        // migrar el PIN al primer perfil que lo abra.
        private val PARENTAL_ENABLED_KEY = stringPreferencesKey("parental_enabled")
        private val PARENTAL_PIN_KEY = stringPreferencesKey("parental_pin")
        internal val RENDERER_CHANNELS_KEY = stringPreferencesKey("renderer_channels")
        internal val RENDERER_MOVIES_KEY = stringPreferencesKey("renderer_movies")
        internal val RENDERER_SERIES_KEY = stringPreferencesKey("renderer_series")
        /**
         * This is the only long-typed key; every other value is stored as a string.
         */
        internal val UPDATE_CHECKED_AT_KEY = longPreferencesKey("update_checked_at")
        internal val UPDATE_VERSION_KEY = stringPreferencesKey("update_version")
        internal val UPDATE_URL_KEY = stringPreferencesKey("update_url")
        internal val UPDATE_MINIMA_KEY = stringPreferencesKey("update_minima")
    }
}
