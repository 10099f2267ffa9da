package app.p2p

/**
 * Snapshot del estado P2P.
 */
data class P2PState(
    val connected: Boolean = false,
    val myPeerId: String = "",
    val channelId: String = "",
    val peerCount: Int = 0,
    val webrtcPeers: Int = 0,
    val segmentsFromPeers: Int = 0,
    val segmentsSharedToPeers: Int = 0,
    val isSharingAllowed: Boolean = true,
    val modo: ConnectionType = ConnectionType.ESPERANDO,
    val perdidos: Int = 0,
    val topeSubidaMbps: Double = 0.0,
    val aviso: String = "",
    val sinP2p: String = ""
)
