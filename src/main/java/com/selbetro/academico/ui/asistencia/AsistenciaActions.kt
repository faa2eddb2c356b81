/*
 * Supplies the trailing actions of a row, as a RowScope extension, by reading AsistenciaUiState
 * and forwarding taps to AsistenciaViewModel. The buttons only call view model methods and do no
 * other work here.
 */
package com.selbetro.academico.ui.asistencia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.selbetro.academico.ui.theme.accentBlue
import com.selbetro.academico.ui.theme.accentRose

@Composable
internal fun RowScope.AsistenciaActions(
    state: State<AsistenciaUiState>,
    viewModel: AsistenciaViewModel
) {

    // The close action is only offered while the record is still open
    if (!state.value.actaCerrada) {

        // Tapping only calls abrirDialogCerrar, and the view model decides what follows; the rose
        // tint sets it apart from the report icon.
        TextButton(
            onClick = { viewModel.abrirDialogCerrar() },
            colors = ButtonDefaults.textButtonColors(
                contentColor = accentRose
            )
        ) {

            Text(
                "CERRAR",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    // Shown whatever actaCerrada holds, so loadReporte stays reachable after the close action
    // disappears; the icon has no content description.
    IconButton(onClick = { viewModel.loadReporte() }) {

        Icon(
            Icons.Default.Assessment,
            null,
            tint = accentBlue
        )
    }
}
