/*
 * Awaits the fetch of segment seq on mgr and throws TimeoutCancellationException once
 * localTimeoutMs has passed.
 */
package app.p2p

import kotlinx.coroutines.withTimeout

/**
 * Espera la descarga del segmento [seq] hasta el timeout.
 */
internal suspend fun P2PManager.timedFetchJob(
    localTimeoutMs: Long,
    mgr: P2PManager,
    seq: Int
) =
    withTimeout(localTimeoutMs) {
        mgr.startFetch(seq).await()
    }
