/*
 * Drives the login screen: holds the form in a LoginUiState flow and exposes the saved accounts
 * from PreferencesManager. Manual login, a saved account and credentials received through the
 * activation code all sign in through AppRepository.autenticar; on success the account is saved
 * (first in the list) as the last session and the caller's callback runs, otherwise the error is
 * shown in the form. An empty field stops a manual login with the form's own message.
 */
package com.melvenia.app.ui.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.ui.login.LoginUiState
import com.melvenia.app.data.AppRepository
import com.melvenia.app.data.ServerConfig
import com.melvenia.app.data.model.SavedUser
import com.melvenia.app.data.preferences.PreferencesManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /** Mensaje si falta el usuario o la contraseña. */
        const val MSG_CAMPOS_VACIOS = "Escribe tu usuario y tu contraseña"
    }

    private val prefs = PreferencesManager(application)

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    /** Cuentas guardadas, la más reciente primero. */
    val savedUsers: StateFlow<List<SavedUser>> =
        prefs.savedUsersFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun onUsernameChange(value: String) = _state.update { it.copy(username = value, error = null) }

    fun onPasswordChange(value: String) = _state.update { it.copy(password = value, error = null) }

    /** Entrada manual con los campos del formulario. */
    fun login(onSuccess: () -> Unit) {
        val s = _state.value
        if (s.username.isBlank() || s.password.isBlank()) {
            _state.update { it.copy(error = MSG_CAMPOS_VACIOS) }
            return
        }
        entrar(s.username.trim(), s.password, ServerConfig.SERVERS.first(), onSuccess)
    }

    /** Entrada con una cuenta guardada. */
    fun loginWithSaved(user: SavedUser, onSuccess: () -> Unit) =
        entrar(user.username, user.password, user.url, onSuccess)

    /** Entrada con las credenciales recibidas por el código de activación. */
    fun entrarConCodigo(usuario: String, clave: String, onSuccess: () -> Unit) =
        entrar(usuario, clave, ServerConfig.SERVERS.first(), onSuccess)

    fun deleteSavedUser(user: SavedUser) {
        viewModelScope.launch { prefs.deleteUser(user) }
    }

    private fun entrar(usuario: String, clave: String, url: String, onSuccess: () -> Unit) {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            val r = AppRepository.autenticar(usuario, clave, url)
            if (r.isSuccess) {
                prefs.saveUser(SavedUser(usuario, clave, url))
                prefs.saveLastSession(usuario)
                _state.update { it.copy(isLoading = false) }
                onSuccess()
            } else {
                _state.update {
                    it.copy(isLoading = false, error = r.exceptionOrNull()?.message ?: "No se pudo entrar")
                }
            }
        }
    }
}
