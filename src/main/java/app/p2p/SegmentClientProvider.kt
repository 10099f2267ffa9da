/*
 * Supplies a new HlsProxy sized by P2PManager.getMaxPeers() on each call.
 */
package app.p2p

internal object SegmentClientProvider : () -> HlsProxy {
    override fun invoke(): HlsProxy = HlsProxy(P2PManager.port)
}
