/*
 * Shortens an id for a log line.
 */
package i3

object n_2 {
    /** Los primeros [n] caracteres de [text]. */
    fun Z0(text: String, n: Int): String = text.take(n)
}
