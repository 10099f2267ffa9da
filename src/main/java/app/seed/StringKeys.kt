/*
 * Names of the data-channel protocol that the seed engine speaks: message types for a segment
 * request, its ACK and NACK, and the label of the channel. Each one is read from AppConfig, the
 * same source the playback engine (app.p2p.WebRtcEngine) uses, so both engines speak one protocol.
 */
package app.seed

import config.AppConfig

/** Textos del protocolo del DataChannel, compartidos con el motor de reproducción. */
object StringKeys {
    /** Tipo del aviso "tengo el segmento" (ACK). */
    val SEG_ACK: String get() = AppConfig.ackType()

    /** Tipo de la respuesta "no puedo servir el segmento" (NACK). */
    val SEG_NACK: String get() = AppConfig.nackType()

    /** Tipo de la petición de un segmento completo. */
    val REQUEST_SEGMENT: String get() = AppConfig.segmentRequestType()

    /** Etiqueta del DataChannel que abre el lado que ofrece. */
    val DATA_CHANNEL_LABEL: String get() = AppConfig.dataChannelLabel()
}
