/*
 * Copies each connection status emitted by the collected flow into the view model's UI state,
 * leaving all other fields unchanged.
 */
package com.selbetro.academico.ui.asistencia

import com.selbetro.academico.data.model.ConnectionStatus
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveConnectionStatusCollector(
    private val viewModel: AsistenciaViewModel
) : FlowCollector<ConnectionStatus> {
    override suspend fun emit(status: ConnectionStatus) {
        viewModel._uiState.value = viewModel._uiState.value.copy(connectionStatus = status)
    }
}
