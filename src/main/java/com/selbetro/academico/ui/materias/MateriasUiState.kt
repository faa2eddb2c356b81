/*
 * Immutable screen snapshot: user name and role, MateriaDto list, loading flag and optional error
 * message.
 */
package com.selbetro.academico.ui.materias

import com.selbetro.academico.data.model.MateriaDto

data class MateriasUiState(
    val userName: String = "Docente",
    val userRole: String = "DOCENTE",
    val materias: List<MateriaDto> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null
)
