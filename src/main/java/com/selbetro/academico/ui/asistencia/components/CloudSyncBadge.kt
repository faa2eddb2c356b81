/*
 * Shows the live sync's ConnectionStatus as a rounded pill: a colored dot and a short label from
 * string resources over a matching tinted background. The status alone picks all three values, so
 * the badge keeps no state and redraws whenever the status it is given changes.
 */
package com.selbetro.academico.ui.asistencia.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbetro.academico.R
import com.selbetro.academico.data.model.ConnectionStatus
import com.selbetro.academico.ui.theme.accentEmerald
import com.selbetro.academico.ui.theme.accentGold
import com.selbetro.academico.ui.theme.accentRose
import com.selbetro.academico.ui.theme.amberBg
import com.selbetro.academico.ui.theme.emeraldBg
import com.selbetro.academico.ui.theme.roseBg

/** Small pill with the state of the live sync: green connected, gold connecting, rose offline. */
@Composable
fun CloudSyncBadge(status: ConnectionStatus) {
    // The when covers all three states and yields the label resource, the accent color and the
    // background at once; a new status will not compile until it gets its own triple.
    val (texto, color, fondo) = when (status) {
        ConnectionStatus.CONNECTED -> Triple(R.string.cloud_sync_connected, accentEmerald, emeraldBg)
        ConnectionStatus.CONNECTING -> Triple(R.string.cloud_sync_connecting, accentGold, amberBg)
        ConnectionStatus.OFFLINE -> Triple(R.string.cloud_sync_offline, accentRose, roseBg)
    }
    Row(
        modifier = Modifier
            .background(fondo, RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 6 dp dot in the accent color, the same color as the label beside it.
        Box(Modifier.size(6.dp).background(color, CircleShape))
        // The label is looked up from the resource id chosen above, in bold at 10 sp.
        Text(stringResource(texto), color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}
