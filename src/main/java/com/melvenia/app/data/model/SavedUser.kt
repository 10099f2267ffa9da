/*
 * A saved account: username, password and the server address it signs in at. PreferencesManager
 * stores the list as Gson JSON and identifies an entry by (username, url).
 */
package com.melvenia.app.data.model

/** Cuenta guardada en el aparato para entrar de nuevo sin escribirla. */
data class SavedUser(
    val username: String,
    val password: String,
    val url: String
)
