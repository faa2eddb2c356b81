/*
 * Holds attendance counts and a global attendance percentage read from JSON, with each field
 * defaulting to 0.
 */
package com.selbetro.academico.data.model

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

/**
 * Each JSON key matches its property name for both Gson and kotlinx.serialization.
 */
@Serializable
data class AsistenciaMetricasDto(
    @SerializedName("totalMatriculados") val totalMatriculados: Int = 0,
    @SerializedName("presentes") val presentes: Int = 0,
    @SerializedName("sinRegistrar") val sinRegistrar: Int = 0,
    @SerializedName("ausentes") val ausentes: Int = 0,
    @SerializedName("justificados") val justificados: Int = 0,
    @SerializedName("porcentajeAsistenciaGlobal") val porcentajeAsistenciaGlobal: Int = 0
)
