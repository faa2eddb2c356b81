/*
 * Holds one student's attendance record for a session, as decoded from JSON by either Gson or
 * kotlinx.serialization. It also derives a display label from whichever name fields are filled.
 */
package com.selbetro.academico.data.model

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class AlumnoAsistenciaDto(
    @SerializedName("alumnoId")
    val alumnoId: String,
    @SerializedName("cedula")
    val cedula: String = "S/N",
    @SerializedName("nombres")
    val nombres: String? = null,
    @SerializedName("apellidos")
    val apellidos: String? = null,
    @SerializedName("nombreAlumno")
    val nombreAlumno: String? = null,
    @SerializedName("carrera")
    val carrera: String? = null,
    @SerializedName("asistenciaH1")
    val asistenciaH1: String = "SIN_REGISTRAR",
    @SerializedName("asistenciaH2")
    val asistenciaH2: String = "SIN_REGISTRAR",
    @SerializedName("horaEntradaLocal")
    val horaEntradaLocal: String? = null,
    @SerializedName("horaSalidaLocal")
    val horaSalidaLocal: String? = null,
    @SerializedName("marcaEntradaUtc")
    val marcaEntradaUtc: String? = null,
    @SerializedName("marcaSalidaUtc")
    val marcaSalidaUtc: String? = null,
    @SerializedName("duracionMinutos")
    val duracionMinutos: Int = 0,
    @SerializedName("porcentajeAsistencia")
    val porcentajeAsistencia: Int = 0,
    @SerializedName("cumpleUmbral70")
    val cumpleUmbral70: Boolean = false,
    @SerializedName("estadoFinal")
    val estadoFinal: String = "SIN_REGISTRAR",
    @SerializedName("observaciones")
    val observaciones: String? = null,
    @SerializedName("documentoAdjuntoUrl")
    val documentoAdjuntoUrl: String? = null
) {
    /**
     * Computed on each read and has no backing field, so neither serializer writes it. Example:
     * nombres "A", apellidos "B" gives "A B". With all three names blank and the default cedula,
     * it gives "Alumno CI: S/N".
     */
    val displayName: String
        get() = if (!nombres.isNullOrBlank() && !apellidos.isNullOrBlank()) {
            "${nombres} ${apellidos}".trim()
        } else if (!nombreAlumno.isNullOrBlank()) {
            // The null check above lets nombreAlumno smart-cast to non-null here, and trim strips
            // the surrounding whitespace.
            nombreAlumno.trim()
        } else {
            "Alumno CI: $cedula"
        }
}
