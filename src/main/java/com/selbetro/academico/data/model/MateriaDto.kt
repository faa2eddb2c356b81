package com.selbetro.academico.data.model

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Representa un curso (materia) del profesor.
 *
 * Gson usa los nombres de `@SerializedName`; kotlinx serialization usa los
 * nombres de propiedad. Solo difieren en `hora_inicio` / `hora_fin`
 * (Gson) frente a `horaInicio` / `horaFin` (kotlinx).
 */
@Serializable
data class MateriaDto(
    @SerializedName("id") val id: String,
    @SerializedName("codigo") val codigo: String,
    @SerializedName("nombre") val nombre: String,
    @SerializedName("seccion") val seccion: String? = null,
    @SerializedName("universidad") val universidad: String? = null,
    @SerializedName("facultad") val facultad: String? = null,
    @SerializedName("carrera") val carrera: String? = null,
    @SerializedName("turno") val turno: String? = null,
    // Gson lee/escribe hora_inicio/hora_fin; kotlinx usa horaInicio/horaFin.
    @SerialName("horaInicio") @SerializedName("hora_inicio") val horaInicio: String = "18:00",
    @SerialName("horaFin") @SerializedName("hora_fin") val horaFin: String = "22:00",

    // Días de clase como números de día de la semana
    @SerializedName("diasClase") val diasClase: List<Int> = listOf(5),
    @SerializedName("modoAsistencia") val modoAsistencia: String = "TIMESTAMP_ENTRADA_SALIDA",
    @SerializedName("periodoAcademico") val periodoAcademico: String? = "2026.01"
) {
    /**
     * Matching ignores case, so "presencia_simple" maps to PRESENCIA_SIMPLE. Any text that is not
     * one of the two listed names falls back to TIMESTAMP_ENTRADA_SALIDA, the same as the
     * constructor default, so unknown modes never throw. A new ModoAsistencia value needs its own
     * branch here, or it will read as that fallback.
     */
    val modoAsistenciaEnum: ModoAsistencia
        get() = when (modoAsistencia.uppercase()) {
            "PRESENCIA_SIMPLE" -> ModoAsistencia.PRESENCIA_SIMPLE
            "DOBLE_LLAMADA_H1_H2" -> ModoAsistencia.DOBLE_LLAMADA_H1_H2
            else -> ModoAsistencia.TIMESTAMP_ENTRADA_SALIDA
        }
}
