/*
 * Draws one student's attendance card from three exclusive flags derived from alumno.estadoFinal;
 * those flags choose the border color, which detail lines appear, and whether the P/A buttons or a
 * JUSTIFICADO pill is shown. The composable keeps no state of its own: each click only invokes one
 * of the three callbacks, so the caller must update the student data and recompose before any
 * highlight changes. isActaCerrada disables the P/A buttons and hides the edit button, but it does
 * not change how a justified row looks.
 */
package com.selbetro.academico.ui.asistencia.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbetro.academico.data.model.AlumnoAsistenciaDto
import com.selbetro.academico.ui.theme.accentEmerald
import com.selbetro.academico.ui.theme.accentGold
import com.selbetro.academico.ui.theme.accentRose
import com.selbetro.academico.ui.theme.amberBg
import com.selbetro.academico.ui.theme.navyCard
import com.selbetro.academico.ui.theme.navyCardBorder
import com.selbetro.academico.ui.theme.textMuted
import com.selbetro.academico.ui.theme.textPrimary
import com.selbetro.academico.ui.theme.textSecondary

/**
 * PresenciaSimpleRow
 *
 * Tarjeta individual de asistencia de un alumno.
 * Incluye:
 * - Botones de estado Presente (P), Ausente (A), deshabilitados si el acta está cerrada
 * - Muestra "JUSTIFICADO" pill si tiene justificativo
 * - Botón de editar para justificar si no está justificado y el acta no está cerrada
 */
@Composable
fun PresenciaSimpleRow(
    alumno: AlumnoAsistenciaDto,
    isActaCerrada: Boolean,
    onMarcarPresente: () -> Unit,
    onMarcarAusente: () -> Unit,
    onJustificar: () -> Unit,
    modifier: Modifier = Modifier
) {
    // estadoFinal is matched by exact string equality, so null, an unknown value or different
    // casing leaves all three flags false, which gives the neutral border and two unhighlighted
    // buttons.
    val isJustificado = alumno.estadoFinal == "JUSTIFICADO"
    // Because estadoFinal can equal only one of these strings, at most one of the three flags is
    // ever true, and the when blocks below can rely on that.
    val isPresente = alumno.estadoFinal == "PRESENTE" && !isJustificado
    val isAusente = alumno.estadoFinal == "AUSENTE" && !isJustificado

    // The border keeps the default outlined border and swaps in a new brush. The when checks the
    // flags in order: justified, present, absent. For example, "AUSENTE" gives accentRose at 0.5
    // alpha, and anything unrecognised falls back to navyCardBorder.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = navyCard),
        shape = RoundedCornerShape(12.dp),
        border = CardDefaults.outlinedCardBorder(enabled = true).copy(
            brush = SolidColor(
                when {
                    isJustificado -> accentGold.copy(alpha = 0.6f)
                    isPresente    -> accentEmerald.copy(alpha = 0.5f)
                    isAusente     -> accentRose.copy(alpha = 0.5f)
                    else          -> navyCardBorder
                }
            )
        )
    ) {
        // SpaceBetween and the weight(1f) on the text column let the column take whatever width
        // the button zone leaves, so long names wrap instead of pushing the buttons out of the
        // card.
        Row(
            modifier              = Modifier.padding(12.dp).fillMaxWidth(),
            verticalAlignment     = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Nombre + CI + carrera + hora
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    alumno.displayName,
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp
                )

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        "CI: ${alumno.cedula}",
                        color = accentGold,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The career is shown only when it is neither null nor blank, and it is
                    // limited to one line so a long career name cannot make the row taller.
                    if (!alumno.carrera.isNullOrBlank()) {
                        Text(
                            "• ${alumno.carrera}",
                            color = textSecondary,
                            fontSize = 11.sp,
                            maxLines = 1
                        )
                    }
                }

                // Muestra la hora de marcación si existe y no está justificado
                if (!alumno.horaEntradaLocal.isNullOrBlank() && !isJustificado) {
                    // take(5) keeps only the first five characters, so "08:15:42" displays as
                    // "Marcado: 08:15 hs", and a shorter value is shown whole. This line is
                    // skipped for justified rows, where the justification reason takes its place.
                    Text(
                        "Marcado: ${alumno.horaEntradaLocal?.take(5)} hs",
                        color = accentEmerald,
                        fontSize = 11.sp
                    )
                }

                // Muestra la razón justificativa si hay una
                if (isJustificado) {
                    // A justified row with blank or null observaciones shows no reason line here,
                    // leaving only the pill on the right to indicate its state.
                    if (!alumno.observaciones.isNullOrBlank()) {
                        Text(
                            "Justif: ${alumno.observaciones}",
                            color = accentGold,
                            fontSize = 11.sp
                        )
                    }
                }
            }

            // Zona de botones
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment     = Alignment.CenterVertically
            ) {
                // A justified row replaces both P and A buttons with a static pill, so nothing in
                // this row can move a justified student back to present or absent.
                if (isJustificado) {
                    Box(
                        modifier = Modifier
                            .background(amberBg, RoundedCornerShape(6.dp))
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                    ) {
                        Text(
                            "JUSTIFICADO",
                            color = accentGold,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                } else {
                    // Botón Presente
                    Button(
                        onClick = onMarcarPresente,
                        modifier = Modifier.height(36.dp),
                        enabled = !isActaCerrada,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor         = if (isPresente) accentEmerald else Color.Transparent,
                            contentColor           = if (isPresente) Color.Black else textSecondary,
                            disabledContainerColor = if (isPresente) accentEmerald.copy(alpha = 0.5f) else Color.Transparent,
                            disabledContentColor   = textMuted
                        ),
                        border = if (!isPresente) BorderStroke(1.dp, navyCardBorder) else null
                    ) {
                        // The P button is filled emerald with black content when selected, and
                        // transparent with a 1dp navyCardBorder outline otherwise. While the acta
                        // is closed, a selected button keeps a half-alpha emerald fill so the
                        // recorded state stays visible even though the button is disabled.
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The icon has a null content description because the "P" text next to
                            // it already labels the button.
                            Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp))
                            Text("P", fontWeight = FontWeight.Bold)
                        }
                    }

                    // Botón Ausente
                    Button(
                        onClick = onMarcarAusente,
                        modifier = Modifier.height(36.dp),
                        enabled = !isActaCerrada,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor         = if (isAusente) accentRose else Color.Transparent,
                            contentColor           = if (isAusente) Color.White else textSecondary,
                            disabledContainerColor = if (isAusente) accentRose.copy(alpha = 0.5f) else Color.Transparent,
                            disabledContentColor   = textMuted
                        ),
                        border = if (!isAusente) BorderStroke(1.dp, navyCardBorder) else null
                    ) {
                        // The A button follows the same pattern as P, using accentRose with white
                        // content when selected. Tapping an already selected button still calls
                        // onMarcarAusente, because this row does not filter out repeated clicks.
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(16.dp))
                            Text("A", fontWeight = FontWeight.Bold)
                        }
                    }
                }

                // Botón de justificación rápida
                if (!isActaCerrada && !isJustificado) {
                    // The edit button appears only when the acta is open and the student is not
                    // yet justified. It calls onJustificar and leaves whatever comes next, such as
                    // asking for a reason, to the caller.
                    IconButton(
                        onClick  = onJustificar,
                        modifier = Modifier.size(30.dp),
                    ) {
                        // Since this button shows only an icon, the "Justificar" content
                        // description is what screen readers announce for it.
                        Icon(
                            Icons.Default.Edit,
                            contentDescription = "Justificar",
                            tint = textSecondary,
                            modifier = Modifier.size(16.dp)
                        )
                    }
                }
            }
        }
    }
}
