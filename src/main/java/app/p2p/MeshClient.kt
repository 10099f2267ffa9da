package app.p2p

/** El enlace de la malla P2P es el motor WebRTC. */
typealias MeshClient = WebRtcEngine
