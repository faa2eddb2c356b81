/*
 * Signs a user in against the remote API and keeps the returned token and profile in
 * PreferencesManager, which then acts as the session store that isLoggedIn and getCurrentUser read
 * back. Password login and handleOAuthSuccess write the same four fields, and logout clears the
 * session. The network call runs on the IO dispatcher, and errors come back as Result failures
 * instead of being thrown.
 */
package com.selbetro.academico.data.repository

import com.selbetro.academico.data.api.RetrofitProvider
import com.selbetro.academico.data.model.LoginRequest
import com.selbetro.academico.data.model.UsuarioDto
import com.selbetro.academico.util.PreferencesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthRepository(
    private val retrofitProvider: RetrofitProvider,
    private val preferencesManager: PreferencesManager
) {
    suspend fun login(email: String, password: String): Result<UsuarioDto> = withContext(Dispatchers.IO) {
        try {
            val response = retrofitProvider.api.login(LoginRequest(email, password))
            // A 2xx reply whose body has success false or missing still counts as a failure and
            // goes to the error branch.
            if (response.isSuccessful && response.body()?.success == true) {
                val body = response.body()!!
                val token = body.token
                val usuario = body.usuario
                
                // The session is stored only when both token and user are present, so an
                // incomplete reply leaves earlier stored values as they were.
                if (token != null && usuario != null) {
                    preferencesManager.setAuthToken(token)
                    preferencesManager.setUserEmail(usuario.email)
                    preferencesManager.setUserName(usuario.nombre)
                    preferencesManager.setUserRole(usuario.rol)
                    Result.success(usuario)
                } else {
                    Result.failure(Exception("Respuesta de login incompleta"))
                }
            } else {
                // The message comes from the body's error field first, then the raw error body
                // text, then the fixed fallback.
                val errorMsg = response.body()?.error ?: response.errorBody()?.string() ?: "Credenciales inválidas"
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            // Exceptions from the request or from parsing are returned as failures instead of
            // propagating to the caller.
            Result.failure(e)
        }
    }

    fun handleOAuthSuccess(token: String, usuario: UsuarioDto) {
        preferencesManager.setAuthToken(token)
        preferencesManager.setUserEmail(usuario.email)
        preferencesManager.setUserName(usuario.nombre)
        preferencesManager.setUserRole(usuario.rol)
    }

    fun logout() {
        preferencesManager.clearSession()
    }

    fun isLoggedIn(): Boolean = preferencesManager.isLoggedIn()

    // Rebuilds the user from the stored session data
    fun getCurrentUser(): UsuarioDto? {
        // The id is always empty because it is not stored. A missing email becomes empty, and a
        // missing name or role falls back to fixed defaults.
        return if (isLoggedIn()) {
            UsuarioDto(
                id = "",
                email = preferencesManager.getUserEmail() ?: "",
                nombre = preferencesManager.getUserName() ?: "Docente",
                rol = preferencesManager.getUserRole() ?: "DOCENTE"
            )
        } else null
    }
}
