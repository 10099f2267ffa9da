/*
 * Returns the JDK's ThreadLocalRandom for whichever thread calls random().
 */
package app.random.thread

import app.random.RandomProvider
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

public class CurrentThreadRandom : RandomProvider() {
    override fun random(): Random = ThreadLocalRandom.current()
}
