package app.seed

/** Credenciales TURN de sesión. */
data class TurnCredentials(
    val urls: List<String>,
    val username: String,
    val password: String,
    val expirySeconds: Long
)
