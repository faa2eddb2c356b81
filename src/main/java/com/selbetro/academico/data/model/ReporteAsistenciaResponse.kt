/*
 * Models a reply as a success flag with optional reporte data and error text, both defaulting to
 * null so kotlinx.serialization accepts JSON lacking either.
 */
package com.selbetro.academico.data.model

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class ReporteAsistenciaResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("reporte")
    val reporte: ReporteAsistenciaData? = null,
    @SerializedName("error")
    val error: String? = null
)
