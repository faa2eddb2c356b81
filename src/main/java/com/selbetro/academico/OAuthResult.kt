/*
 * The two outcomes of an OAuth redirect, sent by MainActivity through the shared flow in
 * AcademicoApp.
 */
package com.selbetro.academico

import com.selbetro.academico.data.model.UsuarioDto

/** Eventos del flujo OAuth */
sealed interface OAuthResult {
    data class Success(val token: String, val usuario: UsuarioDto) : OAuthResult
    data class Error(val message: String) : OAuthResult
}
