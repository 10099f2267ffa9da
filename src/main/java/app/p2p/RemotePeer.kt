package app.p2p

/** Peer conocido en el canal P2P */
data class RemotePeer(
    val peerId: String,
    val segments: Set<Int>,
    val role: String,
    val lastSeen: Long,
    val cerca: Int = 4,
    val pieces: Map<Int, Set<Int>> = emptyMap(),
    /** Latencia medida hacia el peer, en ms. */
    val latency: Long = 0L,
)
