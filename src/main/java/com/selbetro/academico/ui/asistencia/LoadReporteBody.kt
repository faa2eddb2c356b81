/*
 * Fetches the attendance report for the current materia and date and merges it into the view
 * model's UI state. A non-silent load on an empty student list first raises the loading flag. On
 * failure, only a non-silent load writes an error, so a silent refresh that fails leaves the state
 * as it was.
 */
package com.selbetro.academico.ui.asistencia

import com.selbetro.academico.data.model.AsistenciaMetricasDto

internal suspend fun AsistenciaViewModel.loadReporteBody(silent: Boolean) {
            if (!silent && _uiState.value.alumnos.isEmpty()) {
                _uiState.value = _uiState.value.copy(
                    isLoading = true,
                    error = null
                )
            }
            val result = asistenciaRepository.getReporte(materiaId, _uiState.value.fecha)

            result.onSuccess { data ->
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    alumnos = data.detalles,
                    metricas = data.metricas ?: AsistenciaMetricasDto(),
                    actaCerrada = data.actaCerrada,
                    esFeriado = data.esFeriado,
                    motivoFeriado = data.motivoFeriado,
                    horaInicio = data.horaInicioSesion?.take(5)?.ifBlank { _uiState.value.horaInicio } ?: _uiState.value.horaInicio,
                    horaFin = data.horaFinSesion?.take(5)?.ifBlank { _uiState.value.horaFin } ?: _uiState.value.horaFin,
                    fijarSalidaComoFinSesion = data.fijarSalidaComoFinSesion
                )
            }
            result.onFailure { error ->
                if (!silent) {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = error.message ?: "Error al cargar asistencia"
                    )
                }
            }
        
}
