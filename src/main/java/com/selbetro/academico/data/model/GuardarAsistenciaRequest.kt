/*
 * Carries one student's attendance for one subject on one date as a request body. Only materiaId,
 * alumnoId and fecha are required; every other field defaults to null, and modificadoPor defaults
 * to a fixed label.
 */
package com.selbetro.academico.data.model

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

/**
 * Gson reads the SerializedName keys, while kotlinx.serialization uses the property names, which
 * match them. With default settings, Gson omits null fields, and kotlinx.serialization leaves out
 * properties still at their defaults, modificadoPor included.
 */
@Serializable
data class GuardarAsistenciaRequest(
    @SerializedName("materiaId") val materiaId: String,
    @SerializedName("alumnoId") val alumnoId: String,
    @SerializedName("fecha") val fecha: String,
    @SerializedName("horaInicioSesion") val horaInicioSesion: String? = null,
    @SerializedName("horaFinSesion") val horaFinSesion: String? = null,
    @SerializedName("fijarSalidaComoFinSesion") val fijarSalidaComoFinSesion: Boolean? = null,
    @SerializedName("asistenciaH1") val asistenciaH1: String? = null,
    @SerializedName("asistenciaH2") val asistenciaH2: String? = null,
    @SerializedName("horaEntradaLocal") val horaEntradaLocal: String? = null,
    @SerializedName("horaSalidaLocal") val horaSalidaLocal: String? = null,
    @SerializedName("marcaEntradaUtc") val marcaEntradaUtc: String? = null,
    @SerializedName("marcaSalidaUtc") val marcaSalidaUtc: String? = null,
    @SerializedName("estadoForzado") val estadoForzado: String? = null,
    @SerializedName("observaciones") val observaciones: String? = null,
    @SerializedName("tipoAccion") val tipoAccion: String? = null,
    @SerializedName("modificadoPor") val modificadoPor: String = "Docente Móvil"
)
