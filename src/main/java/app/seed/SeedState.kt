/*
 * Holds an immutable snapshot of the seed's switch, connection, naming, upload rate, cap and
 * factor, per-channel figures and per-device settings. The defaults describe an inactive,
 * unconnected seed with factor 1 and percent 70.
 */
package app.seed

data class SeedState(
    /** Interruptor de la semilla. */
    val isActive: Boolean = false,
    /** Señalizador conectado. */
    val isConnected: Boolean = false,
    val name: String = "",
    val network: String = "",
    val uploadMbps: Double = 0.0,
    val capMbps: Double = 0.0,
    val uploadFactor: Double = 1.0,
    val channels: List<ChannelSeedState> = emptyList(),
    val notice: String = "",
    /** Modo por aparato activo. */
    val isPerDevice: Boolean = false,
    val percent: Int = 70,
    val priority: Int = 0,
    val maxConnections: Int = 0,
    /** Semilla en pausa. */
    val isPaused: Boolean = false,
    /** Este aparato fue quitado de la semilla. */
    val isRemoved: Boolean = false
)
