/*
 * Returns null for any input and ignores the value it is given.
 */
package app.ui.partidos

/** Mapeador nulo de tipo de ítem. */
internal object NullMapper : (Any?) -> Any? {
  override fun invoke(value: Any?): Any? = null
}
