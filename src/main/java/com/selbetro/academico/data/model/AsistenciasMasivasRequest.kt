package com.selbetro.academico.data.model

import com.google.gson.annotations.SerializedName

/** Several rows of one materia and fecha saved in one call. */
data class AsistenciasMasivasRequest(
    @SerializedName("materiaId") val materiaId: String,
    @SerializedName("fecha") val fecha: String,
    @SerializedName("asistencias") val asistencias: List<GuardarAsistenciaRequest>
)
