/*
 * Paths on the P2P server.
 */
package app.p2p

import config.AppConfig

internal object Endpoints {
    /** Ruta corta del servidor que responde si está vivo. */
    fun healthPath(): String = AppConfig.probePath()
}
