package app.seed

/** Una línea semilla concreta de la cuenta. */
data class DeviceLine(
    val username: String,
    val password: String,
    val name: String,
    val percent: Int,
    val capMbps: Double,
    val priority: Int,
    val maxConnections: Int,
    val active: Boolean
)
