/*
 * Icons the app's notifications use: the small status-bar icon of the update notices.
 */
package icons

import app.R

object NotificationIcons {
    /** Icono pequeño (monocromo) de las notificaciones de actualización. */
    val smallIcon: Int = R.drawable.ic_stat_actualizacion
}
