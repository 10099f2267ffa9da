/*
 * A RandomSource whose numbers come from the java.util.Random that random() returns; subclasses
 * decide which Random that is (one per thread, or the JDK's ThreadLocalRandom).
 */
package app.random

import java.util.Random

public abstract class RandomProvider : RandomSource() {
    public abstract fun random(): Random

    override fun nextInt(): Int = random().nextInt()
    override fun nextInt(bound: Int): Int = random().nextInt(bound)
}
