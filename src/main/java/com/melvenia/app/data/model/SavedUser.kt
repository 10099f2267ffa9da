/*
 * A saved account: username, password and the server address it signs in at. PreferencesManager
 * stores the list as Gson JSON and identifies an entry by (username, url); `direccion` is the
 * same address under the name the preferences code reads.
 */
package com.melvenia.app.data.model

/** Cuenta guardada en el aparato para entrar de nuevo sin escribirla. */
data class SavedUser(
    val username: String,
    val password: String,
    val url: String
) {
    /** Dirección del servidor de la cuenta (la misma que [url]). */
    val direccion: String get() = url
}
