/*
 * Drives the login screen through one StateFlow of LoginUiState, seeded at construction from saved
 * preferences and the repository's current session. Input handlers replace the state with a
 * modified copy, and most of them also clear any shown error. login checks the form, then runs the
 * repository call in viewModelScope. On success it can store the password and biometric flag; on
 * failure it turns the exception message into readable text. Biometric login copies the saved
 * credentials into the state and reuses login, while the Google flow expects setGoogleLoading
 * first and then either onGoogleAuthSuccess or onGoogleAuthError.
 */
package com.selbetro.academico.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selbetro.academico.data.model.UsuarioDto
import com.selbetro.academico.data.repository.AuthRepository
import com.selbetro.academico.util.PreferencesManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel(
    private val authRepository: AuthRepository,
    private val preferencesManager: PreferencesManager
) : ViewModel() {

    /**
     * Declared without a value and assigned in init, because the starting state needs values read
     * from preferences and the repository.
     */
    private val _uiState: MutableStateFlow<LoginUiState>
    val uiState: StateFlow<LoginUiState>

    init {
        val hasSavedBiometrics = getHasSavedBiometrics()
        // A saved email is prefilled only when biometric login is possible; otherwise the field
        // starts empty.
        val savedEmail = if (!hasSavedBiometrics) "" else preferencesManager.getUserEmail() ?: ""

        _uiState = MutableStateFlow(
            LoginUiState(
                email = savedEmail,
                serverUrl = preferencesManager.getServerUrl(),
                isSuccess = authRepository.isLoggedIn(),
                loggedUser = authRepository.getCurrentUser(),
                canUseBiometrics = hasSavedBiometrics
            )
        )
        uiState = _uiState.asStateFlow()
    }

    /**
     * True only if the flag is set and both the saved password and the email are non-blank; for
     * example, a set flag with a blank password gives false.
     */
    private fun getHasSavedBiometrics(): Boolean {
        return preferencesManager.isBiometricEnabled() &&
               !preferencesManager.getSavedPassword().isNullOrBlank() &&
               !preferencesManager.getUserEmail().isNullOrBlank()
    }

    fun onEmailChanged(email: String) {
        // Clearing the error removes a stale message as soon as the user edits the field.
        _uiState.value = _uiState.value.copy(email = email, error = null)
    }

    fun onPasswordChanged(password: String) {
        _uiState.value = _uiState.value.copy(password = password, error = null)
    }

    fun onRememberCredentialsChanged(remember: Boolean) {
        _uiState.value = _uiState.value.copy(rememberCredentials = remember)
    }

    fun onServerUrlChanged(url: String) {
        val cleanUrl = url.trim().trimEnd('/')
        preferencesManager.setServerUrl(cleanUrl)
        _uiState.value = _uiState.value.copy(serverUrl = cleanUrl, error = null)
    }

    fun setGoogleLoading(loading: Boolean) {
        _uiState.value = _uiState.value.copy(isLoading = loading, error = null)
    }

    fun onGoogleAuthSuccess(token: String, usuario: UsuarioDto) {
        // The repository records the token and user before the screen reports success.
        authRepository.handleOAuthSuccess(token, usuario)
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            error = null,
            isSuccess = true,
            loggedUser = usuario
        )
    }

    fun onGoogleAuthError(errorMessage: String) {
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            error = errorMessage
        )
    }

    fun loginWithBiometrics() {
        val savedEmail = preferencesManager.getUserEmail() ?: ""
        val savedPassword = preferencesManager.getSavedPassword() ?: ""
        
        // Missing values fall back to empty strings above, so a single blank check covers both
        // null and empty.
        if (savedEmail.isNotBlank() && savedPassword.isNotBlank()) {
            // login reads its credentials from the state, so the saved values must be copied in
            // before the call.
            _uiState.value = _uiState.value.copy(email = savedEmail, password = savedPassword)
            login()
        } else {
            _uiState.value = _uiState.value.copy(error = "No hay credenciales guardadas para ingreso biométrico")
        }
    }

    fun login() {
        // The email is trimmed but the password is not, so spaces in a password are kept.
        val email = _uiState.value.email.trim()
        val password = _uiState.value.password

        if (email.isBlank() || password.isBlank()) {
            _uiState.value = _uiState.value.copy(
                error = "Por favor ingresa tu correo institucional y contraseña"
            )
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            
            authRepository.login(email, password)
                .onSuccess { usuario ->
                    if (_uiState.value.rememberCredentials) {
                        preferencesManager.setSavedPassword(password)
                        preferencesManager.setBiometricEnabled(true)
                    }
                    
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isSuccess = true,
                        loggedUser = usuario,
                        canUseBiometrics = getHasSavedBiometrics()
                    )
                }
                .onFailure { exception ->
                    val rawMsg = exception.message ?: ""
                    
                    // The first matching branch wins; a message containing both "405" and
                    // "timeout" gets the 405 text. All checks are substring matches on the
                    // exception text.
                    val friendlyError = when {
                        rawMsg.contains("405") ->
                            "El servidor de producción no tiene la ruta activa. Intente de nuevo."
                        rawMsg.contains("401") || rawMsg.contains("Credenciales") ->
                            "Credenciales inválidas. Verifica tu correo institucional y contraseña."
                        rawMsg.contains("Failed to connect") || rawMsg.contains("ConnectException") ->
                            "No se pudo conectar al servidor oficial (https://servidor.example). Verifica tu conexión a internet."
                        rawMsg.contains("timeout") ->
                            "Tiempo de espera agotado al conectar al servidor de producción."
                        // Unrecognised non-blank messages are shown as is; an empty or null
                        // message falls through to the generic text.
                        rawMsg.isNotBlank() ->
                            rawMsg
                        else ->
                            "Error de autenticación. Verifica tus credenciales."
                    }
                    
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = friendlyError
                    )
                }
        }
    }
}
