/*
 * Defines an abstract source of integers whose companion Default forwards both calls to a
 * platform-chosen implementation, fetched once when the companion is initialized. Default is also
 * Serializable: writing it stores only a marker object, and that marker's readResolve returns
 * Default, so deserializing yields the existing singleton rather than a second instance.
 */
package app.random

import app.platform.PlatformDefaults
import java.io.Serializable

public abstract class RandomSource {
    public abstract fun nextInt(): Int
    public abstract fun nextInt(bound: Int): Int

    public companion object Default : RandomSource(), Serializable {
        private val implementation: RandomSource = PlatformDefaults.defaultRandom()

        override fun nextInt(): Int = implementation.nextInt()
        override fun nextInt(bound: Int): Int = implementation.nextInt(bound)

        // Serialized as a marker that resolves back to the Default instance.
        private fun writeReplace(): Any = SerializedDefault.instance

        private class SerializedDefault : Serializable {
            companion object {
                private const val serialVersionUID: Long = 0L
                val instance = SerializedDefault()
            }

            private fun readResolve(): Any = Default
        }
    }
}
