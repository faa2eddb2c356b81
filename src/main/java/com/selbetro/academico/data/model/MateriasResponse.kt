/*
 * Response wrapper holding a success flag, a list of MateriaDto and an optional error, mapped by
 * JSON field names.
 */
package com.selbetro.academico.data.model

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class MateriasResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data")    val data: List<MateriaDto> = emptyList(),
    @SerializedName("error")   val error: String? = null
)
