/*
 * Carries one session's attendance report as a JSON-mapped value: the subject, date, session
 * times, holiday and closed-record flags, per-student details and summary metrics.
 */
package com.selbetro.academico.data.model

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class ReporteAsistenciaData(
    @SerializedName("materia") val materia: MateriaDto? = null,
    @SerializedName("fecha") val fecha: String? = null,
    @SerializedName("horaInicioSesion") val horaInicioSesion: String? = null,
    @SerializedName("horaFinSesion") val horaFinSesion: String? = null,
    @SerializedName("fijarSalidaComoFinSesion") val fijarSalidaComoFinSesion: Boolean = false,
    @SerializedName("duracionClaseMinutos") val duracionClaseMinutos: Int = 0,
    @SerializedName("actaCerrada") val actaCerrada: Boolean = false,
    @SerializedName("esFeriado") val esFeriado: Boolean = false,
    @SerializedName("motivoFeriado") val motivoFeriado: String? = null,
    @SerializedName("detalles") val detalles: List<AlumnoAsistenciaDto> = emptyList(),
    @SerializedName("metricas") val metricas: AsistenciaMetricasDto? = null
)
