/*
 * How a channel is being played: still waiting for the tracker, through the P2P proxy, or directly
 * from the origin.
 */
package app.p2p

/** Modo de conexión de un canal. */
enum class ConnectionType {
    /** Todavía no se sabe si el canal va por P2P. */
    ESPERANDO,
    /** El canal va por el proxy P2P. */
    P2P,
    /** El canal va directo al origen. */
    DIRECTO,
}
