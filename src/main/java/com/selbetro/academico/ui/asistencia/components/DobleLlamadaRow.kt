/*
 * Draws one student's card for the two-hour attendance roll. From the two hour marks and the
 * justified state it derives a percentage of 0, 50 or 100, and that value sets the border, the
 * badge colours and the badge text. The row keeps no state of its own. It reads the DTO and
 * isActaCerrada, and reports taps only through onToggleH1, onToggleH2 and onJustificar, so the
 * caller must supply an updated DTO for the card to change. A closed record disables the hour
 * buttons and hides the justify button, and a justified student shows neither.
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import com.selbetro.academico.ui.theme.emeraldBg
import com.selbetro.academico.ui.theme.navyCard
import com.selbetro.academico.ui.theme.navyCardBorder
import com.selbetro.academico.ui.theme.roseBg
import com.selbetro.academico.ui.theme.textMuted
import com.selbetro.academico.ui.theme.textPrimary
import com.selbetro.academico.ui.theme.textSecondary

/**
 * DobleLlamadaRow — Fila compacta de alumno para el modo Doble Llamada.
 *
 * - Sin campo de observaciones inline.
 * - Botones H1 y H2, más un botón para justificar.
 */
@Composable
fun DobleLlamadaRow(
    alumno: AlumnoAsistenciaDto,
    isActaCerrada: Boolean,
    onToggleH1: () -> Unit,
    onToggleH2: () -> Unit,
    onJustificar: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Exact, case-sensitive match against "JUSTIFICADO". When it matches, it overrides both hour
    // marks in every colour and text choice below.
    val esJustificado = alumno.estadoFinal == "JUSTIFICADO"

    // Cálculo del porcentaje para colorear la tarjeta
    val presenteH1   = alumno.asistenciaH1 == "PRESENTE"
    // Only the exact value "PRESENTE" counts as present. Any other value, for either hour, is
    // treated as absent.
    val presenteH2   = alumno.asistenciaH2 == "PRESENTE"
    // Branch order decides the result. Justified gives 100 whatever the marks are. For example, H1
    // "PRESENTE" with H2 anything else fails the first three branches and gives 50.
    val calculoPorc  = when {
        esJustificado -> 100
        presenteH1 && presenteH2 -> 100
        !presenteH1 && !presenteH2 -> 0
        else -> 50
    }

    // The card's border is recoloured from the derived state, while the container stays navyCard.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = navyCard),
        shape  = RoundedCornerShape(12.dp),
        border = CardDefaults.outlinedCardBorder(enabled = false).copy(
            brush = SolidColor(
                when {
                    // This branch has to come before the 100 check, because a justified student
                    // also has calculoPorc 100. Moved lower, the border would turn emerald at
                    // alpha 0.5 instead of gold at 0.6. A result of 0 falls through to the neutral
                    // navyCardBorder, while the badge still turns rose.
                    esJustificado   -> accentGold.copy(alpha = 0.6f)
                    calculoPorc == 100 -> accentEmerald.copy(alpha = 0.5f)
                    calculoPorc == 50  -> accentGold.copy(alpha = 0.5f)
                    else                -> navyCardBorder
                }
            )
        )
    ) {
        // SpaceBetween together with the weight(1f) column lets the student details take all
        // leftover width. The buttons keep their natural size at the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // ── Parte Izquierda: Info Alumno ──
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text       = alumno.displayName,
                    color      = textPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize   = 15.sp
                )
                // The CI text and the badge sit side by side, 8dp apart.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text    = "CI: ${alumno.cedula}",
                        color   = accentGold,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )

                    // Badge de % compacto
                    val colorPorc = when {
                        // A justified student and a 50 result share the same gold text. Only the
                        // badge label tells them apart.
                        esJustificado -> accentGold
                        calculoPorc == 100 -> accentEmerald
                        calculoPorc == 50 -> accentGold
                        else -> accentRose
                    }
                    // The background choices mirror colorPorc branch for branch: amber with gold,
                    // emerald with emerald, rose with rose. If one when changes, the other must
                    // change the same way to keep the pairs matched.
                    val colorBgPorc = when {
                        esJustificado -> amberBg
                        calculoPorc == 100 -> emeraldBg
                        calculoPorc == 50 -> amberBg
                        else -> roseBg
                    }
                    
                    Box(
                        modifier = Modifier
                            .background(colorBgPorc, RoundedCornerShape(6.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        // When justified, the badge shows the word instead of a number. Otherwise
                        // it shows the derived value, for example "50%".
                        Text(
                            text       = if (esJustificado) "JUSTIFICADO" else "$calculoPorc%",
                            color      = colorPorc,
                            fontWeight = FontWeight.Bold,
                            fontSize   = 11.sp
                        )
                    }
                }

                // The observations line appears only for justified students, and only when the
                // text is neither null nor blank. Observations on a student who is not justified
                // are never shown in this row.
                if (esJustificado && !alumno.observaciones.isNullOrBlank()) {
                    Text(
                        text = "Justif: ${alumno.observaciones}",
                        color = accentGold,
                        fontSize = 11.sp
                    )
                }
            }

            // ── Parte Derecha: Botones de acción ──
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // A justified student gets no hour buttons at all, so the hour marks cannot be
                // toggled from this row. The row also offers no control to undo the justification.
                if (!esJustificado) {
                    // Botón H1
                    Button(
                        onClick  = onToggleH1,
                        enabled  = !isActaCerrada,
                        shape    = RoundedCornerShape(8.dp),
                        colors   = ButtonDefaults.buttonColors(
                            containerColor         = if (presenteH1) accentEmerald else Color.Transparent,
                            contentColor           = if (presenteH1) Color.Black else textSecondary,
                            disabledContainerColor = if (presenteH1) accentEmerald.copy(alpha = 0.5f) else Color.Transparent,
                            disabledContentColor   = textMuted
                        ),
                        border = if (!presenteH1) BorderStroke(1.dp, navyCardBorder) else null,
                        modifier = Modifier.height(36.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
                    ) {
                        // A present hour is filled emerald with black text and no border. An
                        // absent hour is transparent with a 1dp navyCardBorder outline. When the
                        // record is closed, a present hour stays visible as emerald at half alpha.
                        Text("H1", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }

                    // Botón H2
                    Button(
                        onClick  = onToggleH2,
                        enabled  = !isActaCerrada,
                        shape    = RoundedCornerShape(8.dp),
                        colors   = ButtonDefaults.buttonColors(
                            containerColor         = if (presenteH2) accentEmerald else Color.Transparent,
                            contentColor           = if (presenteH2) Color.Black else textSecondary,
                            disabledContainerColor = if (presenteH2) accentEmerald.copy(alpha = 0.5f) else Color.Transparent,
                            disabledContentColor   = textMuted
                        ),
                        border = if (!presenteH2) BorderStroke(1.dp, navyCardBorder) else null,
                        modifier = Modifier.height(36.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
                    ) {
                        // H2 repeats the H1 button exactly, using presenteH2 and onToggleH2, so a
                        // style change to one should go to both.
                        Text("H2", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }

                // Botón Justificar (solo con el acta abierta y si aún no está justificado)
                if (!isActaCerrada && !esJustificado) {
                    // Unlike the hour buttons, which are disabled on a closed record, this button
                    // is not drawn at all. At 30dp it is also smaller than the 36dp-high hour
                    // buttons.
                    IconButton(
                        onClick  = onJustificar,
                        modifier = Modifier.size(30.dp)
                    ) {
                        // A text glyph is used in place of an Icon, sized through fontSize.
                        Text("⚠️", fontSize = 14.sp)
                    }
                }
            }
        }
    }
}
