/*
 * What the seed engine (WebRtcEngine) needs from the side that owns a channel: where to send its
 * SDP and ICE candidates for a peer, what to note when a peer's channel opens or closes, its
 * route or an ACK, and the cached segment bytes it serves together with the upload budget that
 * decides whether a segment may go out now.
 */
package app.seed

import org.json.JSONObject

/** Señalización y caché de segmentos de un canal, vista desde el motor WebRTC de la semilla. */
interface SeedSignaling {
    /** Envía al peer la oferta SDP local. */
    fun sendOffer(peerId: String, offer: JSONObject)

    /** Envía al peer la respuesta SDP local. */
    fun sendAnswer(peerId: String, answer: JSONObject)

    /** Envía al peer un candidato ICE local. */
    fun sendIceCandidate(peerId: String, candidate: JSONObject)

    /** Ruta de red con el peer: "directo", "local" o "turn". */
    fun onRouteUpdated(peerId: String, route: String)

    /** El canal de datos con el peer quedó abierto. */
    fun onPeerReady(peerId: String)

    /** El canal de datos con el peer se cierra. */
    fun onPeerClosed(peerId: String)

    /** El peer avisó que ya tiene el segmento [seq]. */
    fun onAck(peerId: String, seq: Int)

    /** Bytes del segmento [seq] en la caché, o null si no están. */
    fun getSegment(seq: Int): ByteArray?

    /** Si el tope de subida deja enviar ahora [size] bytes. */
    fun canSend(size: Int): Boolean

    /** Anota [size] bytes servidos. */
    fun onSegmentSent(size: Int)
}
