/*
 * Models a user record where id, email, nombre and rol are required, cedula may be null, and
 * materiasAsignadasIds defaults to an empty list when the key is missing.
 */
package com.selbetro.academico.data.model

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

/**
 * Each SerializedName matches its property name, so Gson and kotlinx.serialization read the same
 * JSON keys.
 */
@Serializable
data class UsuarioDto(
    @SerializedName("id") val id: String,
    @SerializedName("email") val email: String,
    @SerializedName("nombre") val nombre: String,
    @SerializedName("cedula") val cedula: String? = null,
    @SerializedName("rol") val rol: String,
    @SerializedName("materiasAsignadasIds") val materiasAsignadasIds: List<String> = emptyList()
)
