/*
 * A ThreadLocal that gives each thread its own java.util.Random, created on first use.
 */
package app.random

import java.util.Random

internal class RandomThreadLocal : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}
