/*
 * Navigates to home as a no-argument callable and removes splash from the back stack.
 */
package app.ui.navigation

import androidx.navigation.NavHostController

internal class NavigateToHomeAction(private val controller: NavHostController) : () -> Unit {
    override fun invoke() {
        controller.navigate("home") { popUpTo("splash") { inclusive = true } }
    }
}
