/*
 * Fixed composable lambdas for the login form's field labels, grey placeholder hints and colored
 * action icons. Each lambda is built once with the object, but its AppColors lookups run every
 * time it composes, so theme changes still show.
 */
package app.ui.login

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.ui.theme.AppColors

object LoginComposables {
    val usernameLabel: @Composable () -> Unit = {
        Text("Usuario", fontSize = 13.sp)
    }

    val usernamePlaceholder: @Composable () -> Unit = {
        Text("tu_usuario", fontSize = 13.sp, color = AppColors.hintText())
    }

    val passwordLabel: @Composable () -> Unit = {
        Text("Contraseña", fontSize = 13.sp)
    }

    val passwordPlaceholder: @Composable () -> Unit = {
        Text("••••••••", fontSize = 13.sp, color = AppColors.hintText())
    }

    /**
     * The content descriptions "Usar" and "Eliminar" are the text accessibility services read for
     * these icons.
     */
    val playIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.PlayArrow, "Usar", tint = AppColors.accent())
    }

    val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Delete, "Eliminar", tint = AppColors.error())
    }
}
