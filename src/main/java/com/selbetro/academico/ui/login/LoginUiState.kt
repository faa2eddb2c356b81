/*
 * Immutable snapshot of the login screen, holding form input, server address, progress and error
 * text, signed-in user, and saved-credential options.
 */
package com.selbetro.academico.ui.login

import com.selbetro.academico.data.model.UsuarioDto

data class LoginUiState(
    val email: String = "",
    val password: String = "",
    val serverUrl: String = "https://servidor.example",
    val isLoading: Boolean = false,
    val error: String? = null,
    val isSuccess: Boolean = false,
    val loggedUser: UsuarioDto? = null,
    val rememberCredentials: Boolean = true,
    val canUseBiometrics: Boolean = false
)
