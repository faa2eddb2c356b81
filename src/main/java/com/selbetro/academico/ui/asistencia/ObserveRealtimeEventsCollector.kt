/*
 * Logs each realtime event and routes it to the view model. A saved-attendance event goes to
 * handleRemoteAsistenciaSaved with its payload. Every other event name, listed or not, asks for a
 * silent report reload.
 */
package com.selbetro.academico.ui.asistencia

import android.util.Log
import com.selbetro.academico.data.model.RealtimePayloadDto
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveRealtimeEventsCollector(
    private val viewModel: AsistenciaViewModel
) : FlowCollector<RealtimePayloadDto> {
    override suspend fun emit(payload: RealtimePayloadDto) {
        Log.d("AsistenciaVM", "Evento SSE recibido en Android: ${payload.event}")

        when (payload.event) {
            "alumnos_updated"            -> viewModel.loadReporte(silent = true)
            "acta_cerrada"               -> viewModel.loadReporte(silent = true)
            "acta_reabierta"             -> viewModel.loadReporte(silent = true)
            "materia_updated"            -> viewModel.loadReporte(silent = true)
            "sesion_feriado_actualizada" -> viewModel.loadReporte(silent = true)
            "asistencia_guardada"        -> viewModel.handleRemoteAsistenciaSaved(payload)
            else                         -> viewModel.loadReporte(silent = true)
        }
    }
}
