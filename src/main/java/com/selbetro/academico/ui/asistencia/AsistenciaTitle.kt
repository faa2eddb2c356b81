/*
 * Renders a two-line title from AsistenciaUiState, with codigo in bold gold beside a
 * CloudSyncBadge for connectionStatus and nombre beneath. Each value is read from state.value
 * during composition, so a change to the state recomposes the title.
 */
package com.selbetro.academico.ui.asistencia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selbetro.academico.ui.asistencia.components.CloudSyncBadge
import com.selbetro.academico.ui.theme.accentGold
import com.selbetro.academico.ui.theme.textSecondary

@Composable
internal fun AsistenciaTitle(state: State<AsistenciaUiState>) {

    Column {

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {

            Text(
                text = state.value.codigo,
                color = accentGold,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )

            CloudSyncBadge(state.value.connectionStatus)

        }

        // Limited to one line so a long nombre cannot make the title taller; extra text is
        // clipped, which is the default overflow.
        Text(
            text = state.value.nombre,
            color = textSecondary,
            fontSize = 12.sp,
            maxLines = 1
        )
    }
}
