/*
 * Fetches one index's bytes via P2PManager, then drops its fetchStartedAt entry even on failure.
 */
package app.p2p

internal class ByteFetchJob(private val index: Int) {
    suspend fun run(): ByteArray? {
        return try {
            P2PManager.fetchBytes(index)
        } finally {
            P2PManager.fetchStartedAt.remove(index)
        }
    }
}
