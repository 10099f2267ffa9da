/*
 * Route names of the main sections that the home screen opens. CANALES is the bare channels route;
 * its query arguments all default to "", so it lists every channel.
 */
package app.ui.navigation

object Routes {
    const val CANALES = "channels"
    const val PARTIDOS = "partidos"
    const val PELICULAS = "movies"
    const val SERIES = "series"
}
