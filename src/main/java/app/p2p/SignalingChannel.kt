/*
 * What WebRtcEngine needs from its owner: relaying offers, answers and ICE candidates to a remote
 * peer, serving stored segment and chunk bytes to peers, and hearing about sends, acks, opened
 * and closed channels and the route each connection settled on.
 */
package app.p2p

import org.json.JSONObject

/**
 * Canal de señalización y almacén de segmentos del motor WebRTC.
 */
interface SignalingChannel {
    /** Manda la oferta SDP ({type, sdp}) a [peerId]. */
    fun sendOffer(peerId: String, offer: JSONObject)

    /** Manda la respuesta SDP ({type, sdp}) a [peerId]. */
    fun sendAnswer(peerId: String, answer: JSONObject)

    /** Manda un candidato ICE ({sdpMid, sdpMLineIndex, candidate}) a [peerId]. */
    fun sendIceCandidate(peerId: String, candidate: JSONObject)

    /** El canal de datos con [peerId] se está cerrando o se cerró. */
    fun onPeerClosed(peerId: String)

    /** Bytes del segmento [seq] para servir a un peer; null si no se tiene. */
    fun getSegment(seq: Int): ByteArray?

    /** Bytes del trozo [p] del segmento [seq]; null si no se tiene. */
    fun getChunk(seq: Int, p: Int): ByteArray?

    /** Se sirvió un segmento completo de [bytes] bytes. */
    fun onSegmentSent(bytes: Int)

    /** Se sirvió un trozo de [bytes] bytes. */
    fun onChunkSent(bytes: Int)

    /** [peerId] confirmó que tiene el segmento [seq]. */
    fun onAck(peerId: String, seq: Int)

    /** [peerId] confirmó que tiene el trozo [p] del segmento [seq]. */
    fun onChunkAck(peerId: String, seq: Int, p: Int)

    /** El canal de datos con [peerId] quedó abierto. */
    fun onPeerReady(peerId: String)

    /** Si se pueden mandar [bytes] bytes ahora (tope de subida). */
    fun canSend(bytes: Int): Boolean

    /** La conexión con [peerId] va por [route] ("turn", "local" o "directo"). */
    fun onRouteUpdated(peerId: String, route: String)
}
