package com.selbetro.academico.data.model

import com.google.gson.annotations.SerializedName

/** token and usuario come only with success; error only without it. */
data class LoginResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("token") val token: String? = null,
    @SerializedName("usuario") val usuario: UsuarioDto? = null,
    @SerializedName("error") val error: String? = null
)
