/*
 * Picks the platform's implementations: the default random source is the JDK's ThreadLocalRandom
 * when the runtime has it, else one java.util.Random per thread.
 */
package app.platform

import app.random.RandomSource
import app.random.ThreadLocalRandomProvider
import app.random.thread.CurrentThreadRandom

object PlatformDefaults {
    fun defaultRandom(): RandomSource =
        runCatching { Class.forName("java.util.concurrent.ThreadLocalRandom"); CurrentThreadRandom() }
            .getOrElse { ThreadLocalRandomProvider() }
}
