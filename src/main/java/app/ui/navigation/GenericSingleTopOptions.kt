/*
 * A reusable nav-options lambda that makes any navigate call single-top.
 */
package app.ui.navigation

import androidx.navigation.NavOptionsBuilder

object GenericSingleTopOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        builder.launchSingleTop = true
    }
}
