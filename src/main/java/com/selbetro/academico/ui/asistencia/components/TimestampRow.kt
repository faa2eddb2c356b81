/*
 * Draws one student's attendance card. It reduces the AlumnoAsistenciaDto to four flags: entry
 * marked, exit marked, meets the 70 threshold, and justified. Those flags then pick the border
 * colour, the status chip, which buttons are enabled and the button labels. The composable keeps
 * no state of its own. Taps go out through the three callbacks, and the card changes only when the
 * caller recomposes it with an updated alumno. When isActaCerrada is true, both timestamp buttons
 * are disabled and the justify action is hidden.
 */
package com.selbetro.academico.ui.asistencia.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbetro.academico.data.model.AlumnoAsistenciaDto
import com.selbetro.academico.ui.theme.accentEmerald
import com.selbetro.academico.ui.theme.accentGold
import com.selbetro.academico.ui.theme.accentRose
import com.selbetro.academico.ui.theme.amberBg
import com.selbetro.academico.ui.theme.emeraldBg
import com.selbetro.academico.ui.theme.navyCard
import com.selbetro.academico.ui.theme.navyCardBorder
import com.selbetro.academico.ui.theme.navySurface
import com.selbetro.academico.ui.theme.roseBg
import com.selbetro.academico.ui.theme.textMuted
import com.selbetro.academico.ui.theme.textPrimary
import com.selbetro.academico.ui.theme.textSecondary

/**
 * Callers must pass a fresh alumno after handling onMarcarEntrada, onMarcarSalida or onJustificar,
 * because every colour, chip and label here is derived from that object on each recomposition.
 */
@Composable
fun TimestampRow(
    alumno: AlumnoAsistenciaDto,
    isActaCerrada: Boolean,
    onMarcarEntrada: () -> Unit,
    onMarcarSalida: () -> Unit,
    onJustificar: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A null or blank time string counts as unmarked, so the card treats both cases the same as no
    // timestamp.
    val tieneEntrada = !alumno.horaEntradaLocal.isNullOrBlank()
    val tieneSalida = !alumno.horaSalidaLocal.isNullOrBlank()
    val cumple70 = alumno.cumpleUmbral70
    // Exact, case-sensitive comparison; any other estadoFinal value falls through to the
    // timestamp-based logic below.
    val esJustificado = alumno.estadoFinal == "JUSTIFICADO"

    // Branch order matters: justified wins over any timestamps, and a complete pair is checked
    // before entry alone. For example, entry "08:00:00" with no exit gives gold at 0.5 alpha. An
    // exit with no entry reaches the else branch and keeps the neutral border.
    val cardBorderColor = when {
        esJustificado -> accentGold.copy(alpha = 0.6f)
        tieneEntrada && tieneSalida && cumple70 -> accentEmerald.copy(alpha = 0.5f)
        tieneEntrada && tieneSalida && !cumple70 -> accentRose.copy(alpha = 0.5f)
        tieneEntrada -> accentGold.copy(alpha = 0.5f)
        else -> navyCardBorder
    }

    // The default outlined border is copied with only its brush replaced, so the stroke width
    // stays the Material default while the colour follows cardBorderColor.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = navyCard),
        border = CardDefaults.outlinedCardBorder().copy(
            brush = SolidColor(cardBorderColor)
        )
    ) {
        Column(
            modifier = Modifier.padding(12.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Header: student data on the left, status chip and actions on the right
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the name column all the space the chip row leaves, which keeps
                // the chip and the justify button pushed to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = alumno.displayName,
                        color = textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The cedula is shown as given, with no formatting or masking applied.
                        Text(
                            text = "CI: ${alumno.cedula}",
                            color = accentGold,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Career is optional; when it is null or blank the bullet separator is
                        // omitted too, so no dangling "•" appears.
                        if (!alumno.carrera.isNullOrBlank()) {
                            Text(
                                text = "• ${alumno.carrera}",
                                color = textSecondary,
                                fontSize = 11.sp,
                                maxLines = 1
                            )
                        }
                    }
                }

                // Status chip ("JUSTIFICADO", attendance percentage / early exit, or "EN CLASE")
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only one chip is shown, chosen in the same priority as the border. When exit
                    // is set without entry, or when neither is set, no chip is drawn.
                    if (esJustificado) {
                        Box(
                            modifier = Modifier
                                .background(amberBg, RoundedCornerShape(6.dp))
                                .padding(horizontal = 8.dp, vertical = 3.dp)
                        ) {
                            Text(
                                text = "JUSTIFICADO",
                                color = accentGold,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    } else if (tieneEntrada && tieneSalida) {
                        // With the threshold met, porcentajeAsistencia 85 and duracionMinutos 102
                        // give "85% (102 min) ✓". Otherwise the exit time is cut to its first five
                        // characters, so "10:45:12" shows as "10:45". The safe call never hits
                        // null here because tieneSalida already holds.
                        val chipText = if (cumple70) {
                            "${alumno.porcentajeAsistencia}% (${alumno.duracionMinutos} min) ✓"
                        } else {
                            "⚠️ Salida Antic. ${alumno.horaSalidaLocal?.take(5)} (${alumno.porcentajeAsistencia}%)"
                        }
                        // Background and text colour use the same cumple70 test as the chip text,
                        // so green pairs with the check mark and rose with the warning.
                        Box(
                            modifier = Modifier
                                .background(if (cumple70) emeraldBg else roseBg, RoundedCornerShape(6.dp))
                                .padding(horizontal = 8.dp, vertical = 3.dp)
                        ) {
                            Text(
                                text = chipText,
                                color = if (cumple70) accentEmerald else accentRose,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    } else if (tieneEntrada) {
                        // Entry without exit means the student is still in the session.
                        Box(
                            modifier = Modifier
                                .background(emeraldBg, RoundedCornerShape(6.dp))
                                .padding(horizontal = 8.dp, vertical = 3.dp)
                        ) {
                            Text(
                                text = "EN CLASE",
                                color = accentEmerald,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    // The justify action disappears instead of disabling, both once the acta is
                    // closed and once the student is already justified, so it cannot be triggered
                    // twice from this card.
                    if (!isActaCerrada && !esJustificado) {
                        IconButton(
                            onClick = onJustificar,
                            modifier = Modifier.size(30.dp)
                        ) {
                            // A plain emoji Text is used as the icon, so this button has no
                            // content description of its own.
                            Text("📝", fontSize = 14.sp)
                        }
                    }
                }
            }

            // Observations show only when non-blank, between the header and the buttons.
            if (!alumno.observaciones.isNullOrBlank()) {
                Text(
                    text = "Nota: ${alumno.observaciones}",
                    color = accentGold.copy(alpha = 0.9f),
                    fontSize = 11.sp,
                    fontStyle = FontStyle.Italic
                )
            }

            // Timestamp Buttons Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Boton Entrada
                Button(
                    onClick = onMarcarEntrada,
                    modifier = Modifier.weight(1f).height(38.dp),
                    enabled = !isActaCerrada && !esJustificado,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (tieneEntrada) navySurface else accentEmerald,
                        contentColor = if (tieneEntrada) accentEmerald else Color.Black,
                        disabledContainerColor = navySurface.copy(alpha = 0.6f),
                        disabledContentColor = textMuted
                    ),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    // contentDescription is null because the Text next to it already labels the
                    // button for accessibility.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Login,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    // The entry button stays enabled after an entry is recorded. A further tap
                    // still calls onMarcarEntrada, and the caller decides what a second mark does.
                    // The label switches to the recorded time cut to five characters.
                    Text(
                        text = if (tieneEntrada) "Entrada: ${alumno.horaEntradaLocal?.take(5)}" else "Marcar Entrada",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                }

                // Boton Salida
                Button(
                    onClick = onMarcarSalida,
                    modifier = Modifier.weight(1f).height(38.dp),
                    enabled = !isActaCerrada && !esJustificado && tieneEntrada,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (tieneSalida) {
                            // A recorded exit flips the filled style to an outlined look. The dark
                            // surface is used when the threshold is met, and the rose tint marks
                            // an early exit.
                            if (cumple70) navySurface else roseBg
                        } else {
                            // An unmarked exit uses a solid gold fill with black content, matching
                            // the solid green of an unmarked entry.
                            accentGold
                        },
                        contentColor = if (tieneSalida) {
                            if (cumple70) accentGold else accentRose
                        } else {
                            Color.Black
                        },
                        disabledContainerColor = navySurface.copy(alpha = 0.45f),
                        disabledContentColor = textMuted.copy(alpha = 0.7f)
                    ),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    // The exit button is also disabled without an entry, so onMarcarSalida can
                    // only fire after an entry time exists.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Logout,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    // Missing entry is tested first, so a stray exit time with no entry still
                    // reads "Salida (Sin Entrada)". That matches the disabled state of this
                    // button.
                    val labelSalida = when {
                        !tieneEntrada -> "Salida (Sin Entrada)"
                        tieneSalida -> {
                            // Both variants show the same five-character time; only the prefix
                            // tells a normal exit from an early one.
                            if (cumple70) "Salida: ${alumno.horaSalidaLocal?.take(5)}" else "Salida Antic.: ${alumno.horaSalidaLocal?.take(5)}"
                        }
                        else -> "Marcar Salida"
                    }
                    // maxLines = 1 keeps the 38dp button height fixed even when a longer label
                    // such as the early-exit text no longer fits.
                    Text(
                        text = labelSalida,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
