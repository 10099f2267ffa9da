/*
 * Hands out the Random that a RandomThreadLocal, created once per provider instance, yields.
 */
package app.random

import java.util.Random

public class ThreadLocalRandomProvider : RandomProvider() {
    private val holder = RandomThreadLocal()

    override fun random(): Random {
        return holder.get()
    }
}
