/*
 * Immutable login form snapshot; the defaults give an empty, idle form with no error.
 */
package app.ui.login

data class LoginUiState(
    val username: String = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val error: String? = null
)
