package app.p2p

/** Peer conocido en el canal P2P */
data class RemotePeer(
    val peerId: String,
    val segments: MutableSet<String>,
    val papel: String,
    val lastSeen: Long,
    val cerca: Int = 4,
    val piezas: Map<String, List<Int>> = emptyMap()
)
