/*
 * Keeps a view model reference so its reload can be passed around as a plain () -> Unit callback.
 */
package app.ui.partidos

import com.melvenia.app.ui.partidos.PartidosViewModel

/** Vuelve a cargar los partidos con los valores por defecto de [PartidosViewModel.cargar]. */
internal class LoadMatchesAction(private val model: PartidosViewModel) : () -> Unit {
  override fun invoke() = model.cargar()
}
