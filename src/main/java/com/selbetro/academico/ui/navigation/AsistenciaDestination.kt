/*
 * Describes a destination by seven string fields, with class days kept as JSON text, serializable
 * through kotlinx.serialization.
 */
package com.selbetro.academico.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class AsistenciaDestination(
    val materiaId: String,
    val codigo: String,
    val nombre: String,
    val modoAsistencia: String,
    val diasClaseJson: String,
    val horaInicio: String,
    val horaFin: String
)
