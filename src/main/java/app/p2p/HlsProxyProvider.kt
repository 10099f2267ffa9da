/*
 * Supplies a new HlsProxy on P2PManager.port on each call.
 */
package app.p2p

internal object HlsProxyProvider : () -> HlsProxy {
    override fun invoke(): HlsProxy = HlsProxy(P2PManager.port)
}
