/*
 * Sets up a navigation argument as an optional string that reads as null when the route omits it.
 */
package app.ui.navigation

import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavType

object StringArgumentConfig {
    fun configure(builder: NavArgumentBuilder) {
        builder.type = NavType.StringType
        builder.nullable = true
        builder.defaultValue = null
    }
}
