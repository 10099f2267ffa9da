package app.seed

/** Estado de semilla de un canal concreto, con sus cifras operativas. */
data class ChannelSeedState(
    val channel: String,
    val peers: Int,
    val helpers: Int,
    val downloaded: Int,
    /** MB descargados para este canal. */
    val downloadedMb: Double,
    /** Veces que se sirvieron datos de este canal a otro aparato. */
    val served: Int,
    /** MB servidos a otros de ESTE canal. */
    val servedMb: Double,
    /** Pedidos de otros aparatos que se negaron. */
    val denied: Int,
    /** Fallos leyendo desde el Load Balancer para este canal. */
    val lbFailures: Int,
)
