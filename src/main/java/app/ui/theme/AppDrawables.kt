/*
 * Names the drawables the screens paint: the logo and the background of each screen.
 */
package app.ui.theme

import app.R

object AppDrawables {
    val logo: Int = R.drawable.logo
    /** Fondo del splash. */
    val background: Int = R.drawable.splash_background
    val homeBackground: Int = R.drawable.home_background
    /** Fondo de la pantalla de partidos. */
    val partidosBackdrop: Int = R.drawable.partidos_backdrop
}
