/*
 * Immutable TURN credentials; caducaSeg is an expiry in epoch seconds.
 */
package app.p2p

data class CredencialesTurn(
    val urls: List<String>,
    val usuario: String,
    val clave: String,
    val caducaSeg: Long,
)
