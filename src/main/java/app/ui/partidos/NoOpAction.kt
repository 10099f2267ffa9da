/*
 * A function object that does nothing when called, usable wherever a () -> Unit action is
 * required.
 */
package app.ui.partidos

/** Acción vacía. */
@Suppress("EmptyFunctionBlock")
internal object NoOpAction : () -> Unit {
  override fun invoke() {}
}
