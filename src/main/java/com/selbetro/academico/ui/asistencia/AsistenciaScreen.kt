/*
 * Draws the attendance sheet of one materia and fecha from AsistenciaViewModel's state and sends
 * every tap back to that view model. The screen collects uiState and builds a LazyColumn of date
 * navigation, banners, metrics, session hours, search and one row per student. It picks the row
 * composable by the materia's attendance mode. Dialogs keep no screen-level state: each appears
 * while a show flag in the state is true, and its confirm and dismiss buttons call view model
 * methods that clear those flags.
 */
package com.selbetro.academico.ui.asistencia

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbetro.academico.R
import com.selbetro.academico.data.model.ModoAsistencia
import com.selbetro.academico.ui.asistencia.components.DobleLlamadaRow
import com.selbetro.academico.ui.asistencia.components.PresenciaSimpleRow
import com.selbetro.academico.ui.asistencia.components.TimestampRow
import com.selbetro.academico.ui.theme.accentBlue
import com.selbetro.academico.ui.theme.accentEmerald
import com.selbetro.academico.ui.theme.accentGold
import com.selbetro.academico.ui.theme.accentRose
import com.selbetro.academico.ui.theme.amberBg
import com.selbetro.academico.ui.theme.navyCard
import com.selbetro.academico.ui.theme.navySurface
import com.selbetro.academico.ui.theme.roseBg
import com.selbetro.academico.ui.theme.textMuted
import com.selbetro.academico.ui.theme.textPrimary
import com.selbetro.academico.ui.theme.textSecondary

/**
 * Renders the screen for one view model and hands onBack to the top bar's navigation icon. Nothing
 * here writes state directly: every change goes through viewModel, and the flow then re-emits to
 * redraw.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AsistenciaScreen(
    viewModel: AsistenciaViewModel,
    onBack: () -> Unit
) {
    // The State object itself, not only its value, goes to the title and actions, so those
    // composables read it on their own; ui is the snapshot this pass uses for the body and
    // dialogs.
    val state = viewModel.uiState.collectAsState()
    val ui = state.value
    // Computed once per pass from actaCerrada, esFeriado, esDiaOficialClase and the forzar switch.
    // It disables the bulk buttons and goes to each row as isActaCerrada, so a holiday locks rows
    // the same way a closed acta does.
    val bloqueado = ui.marcacionBloqueada

    // The view model is kept with remember, so onCleared never runs: leaving the screen ends the sync.
    DisposableEffect(viewModel) { onDispose { viewModel.stopSync() } }

    // The top bar and list sit in the Scaffold; the dialogs further down are drawn after it so
    // they appear over the whole screen.
    Scaffold(
        containerColor = navySurface,
        topBar = {
            TopAppBar(
                title = { AsistenciaTitle(state) },
                navigationIcon = { AsistenciaNavigationIcon(onBack) },
                actions = { AsistenciaActions(state, viewModel) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = navyCard)
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each arrow shifts fecha by one day in the view model, which clears the current rows
            // and reloads the report, so the list briefly empties while the new date loads.
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { viewModel.cambiarFecha(-1) }) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Día anterior", tint = textPrimary)
                    }
                    Text(ui.fecha, color = textPrimary, fontWeight = FontWeight.Bold)
                    IconButton(onClick = { viewModel.cambiarFecha(1) }) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Día siguiente", tint = textPrimary)
                    }
                    // Shows the mode label beside the date so the teacher knows which kind of row
                    // follows.
                    Text(ui.modoAsistencia.label, color = textSecondary, fontSize = 11.sp)
                }
            }
            // When motivoFeriado is null, the banner text ends right after the colon.
            if (ui.esFeriado) {
                item { Banner("Feriado: ${ui.motivoFeriado ?: ""}", amberBg, accentGold) }
            }
            // Turning the switch on sets forzarHabilitacionDiaNoLectivo, which lifts only the
            // non-class-day lock; as marcacionBloqueada shows, holidays and a closed acta stay
            // locked regardless.
            if (!ui.esDiaOficialClase) {
                item {
                    Banner("No es día de clase (${ui.diasClaseNombres})", amberBg, accentGold) {
                        Switch(
                            checked = ui.forzarHabilitacionDiaNoLectivo,
                            onCheckedChange = viewModel::onForzarDiaNoLectivoChanged
                        )
                        Text("Habilitar", color = textSecondary, fontSize = 12.sp)
                    }
                }
            }
            // REABRIR only opens the motivo dialog; the acta is reopened when that dialog is
            // confirmed.
            if (ui.actaCerrada) {
                item {
                    Banner("Acta cerrada", roseBg, accentRose) {
                        TextButton(onClick = viewModel::abrirDialogReabrir) { Text("REABRIR", color = accentGold) }
                    }
                }
            }
            item {
                // One line of counters read from metricas as the report supplies them; nothing
                // here recomputes them from the rows.
                val m = ui.metricas
                Text(
                    "Matriculados ${m.totalMatriculados} · Presentes ${m.presentes} · Ausentes ${m.ausentes} · " +
                        "Justificados ${m.justificados} · Sin registrar ${m.sinRegistrar} · ${m.porcentajeAsistenciaGlobal}%",
                    color = textSecondary,
                    fontSize = 12.sp
                )
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The suffix appears only when fijarSalidaComoFinSesion is on, so the hour
                    // range gets the extra label exactly when salida is pinned to the session end.
                    val fija = if (ui.fijarSalidaComoFinSesion) " (salida = fin)" else ""
                    Text("Sesión: ${ui.horaInicio} - ${ui.horaFin}$fija", color = textPrimary, fontSize = 13.sp)
                    // The edit pencil hides only for a closed acta, not for holidays or non-class
                    // days, so hours can still be changed when marking is otherwise locked.
                    if (!ui.actaCerrada) {
                        IconButton(onClick = viewModel::abrirDialogHorario) {
                            Icon(Icons.Default.Edit, "Editar horario", tint = accentBlue)
                        }
                    }
                }
            }
            // Every keystroke goes to onSearchQueryChanged, which only stores the query; the rows
            // below come from filteredAlumnos rather than alumnos.
            item {
                OutlinedTextField(
                    value = ui.searchQuery,
                    onValueChange = viewModel::onSearchQueryChanged,
                    label = { Text(stringResource(R.string.search_students_hint)) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                        focusedLabelColor = accentBlue, unfocusedLabelColor = textSecondary
                    ),
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // Bulk buttons exist only in the timestamp mode. Their view model methods work on the
            // full alumnos list, not the filtered one, so a search does not narrow which students
            // get marked.
            if (ui.modoAsistencia == ModoAsistencia.TIMESTAMP_ENTRADA_SALIDA) {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Marks entrada for every student who has no entrada and is not
                        // JUSTIFICADO; when no one matches, the view model sends nothing.
                        Button(
                            onClick = viewModel::marcarEntradaTodos,
                            enabled = !bloqueado,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = accentEmerald, contentColor = Color.Black,
                                disabledContainerColor = navySurface.copy(alpha = 0.6f), disabledContentColor = textMuted
                            )
                        ) { Text(stringResource(R.string.marcar_entrada_todos), fontSize = 12.sp) }
                        // Marks salida only for students who have an entrada and no salida yet.
                        Button(
                            onClick = viewModel::marcarSalidaTodos,
                            enabled = !bloqueado,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = accentGold, contentColor = Color.Black,
                                disabledContainerColor = navySurface.copy(alpha = 0.6f), disabledContentColor = textMuted
                            )
                        ) { Text(stringResource(R.string.marcar_salida_todos), fontSize = 12.sp) }
                    }
                }
            }
            // Saving, error and loading are separate list items placed above the rows, so more
            // than one can show at once.
            if (ui.isSaving) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            ui.error?.let { item { Text(it, color = accentRose, fontSize = 13.sp) } }
            if (ui.isLoading) item { CircularProgressIndicator(color = accentGold) }
            // Keyed by alumnoId so Compose keeps each row's identity when the list reloads or the
            // search changes. The ids must be unique within the list, since LazyColumn rejects
            // duplicate keys.
            items(ui.filteredAlumnos, key = { it.alumnoId }) { alumno ->
                when (ui.modoAsistencia) {
                    // Entrada is saved at once, while salida first opens a confirm dialog that
                    // holds the chosen student.
                    ModoAsistencia.TIMESTAMP_ENTRADA_SALIDA -> TimestampRow(
                        alumno = alumno,
                        isActaCerrada = bloqueado,
                        onMarcarEntrada = { viewModel.marcarEntrada(alumno) },
                        onMarcarSalida = { viewModel.abrirDialogSalida(alumno) },
                        onJustificar = { viewModel.abrirDialogJustificar(alumno) }
                    )
                    // Present and absent send the literal estado strings that the view model
                    // stores into asistenciaH1.
                    ModoAsistencia.PRESENCIA_SIMPLE -> PresenciaSimpleRow(
                        alumno = alumno,
                        isActaCerrada = bloqueado,
                        onMarcarPresente = { viewModel.marcarPresencia(alumno, "PRESENTE") },
                        onMarcarAusente = { viewModel.marcarPresencia(alumno, "AUSENTE") },
                        onJustificar = { viewModel.abrirDialogJustificar(alumno) }
                    )
                    // Each toggle flips one hour between PRESENTE and AUSENTE in the view model,
                    // starting from the value the row currently shows.
                    ModoAsistencia.DOBLE_LLAMADA_H1_H2 -> DobleLlamadaRow(
                        alumno = alumno,
                        isActaCerrada = bloqueado,
                        onToggleH1 = { viewModel.toggleH1(alumno) },
                        onToggleH2 = { viewModel.toggleH2(alumno) },
                        onJustificar = { viewModel.abrirDialogJustificar(alumno) }
                    )
                }
            }
        }
    }

    // Opens only when showCerrarDialog is set through the view model; confirming closes the acta
    // for the fecha shown.
    if (ui.showCerrarDialog) {
        ConfirmDialog(
            "Cerrar acta",
            "Tras cerrar el acta del ${ui.fecha} no se podrá modificar la asistencia.",
            "Cerrar acta",
            viewModel::cerrarActa,
            viewModel::cerrarDialogos
        )
    }
    if (ui.showReabrirDialog) {
        MotivoDialog("Reabrir acta", "Reabrir", viewModel::reabrirActa, viewModel::cerrarDialogos)
    }
    // The dialog needs both the flag and a chosen student; cerrarDialogos clears the two together,
    // and either one missing hides the dialog.
    ui.alumnoAJustificar?.takeIf { ui.showJustificarDialog }?.let { alumno ->
        MotivoDialog("Justificar a ${alumno.displayName}", "Justificar", viewModel::justificarAlumno, viewModel::cerrarDialogos)
    }
    // Confirming records salida at the current time for alumnoParaSalida, which the view model
    // reads before it clears the dialog state.
    ui.alumnoParaSalida?.takeIf { ui.showSalidaDialog }?.let { alumno ->
        ConfirmDialog(
            "Marcar salida",
            "Registrar ahora la salida de ${alumno.displayName}.",
            "Registrar salida",
            viewModel::marcarSalida,
            viewModel::cerrarDialogos
        )
    }
    // The field values are remembered only while the dialog is in composition. They start from the
    // current hours and flag, stay local while typing, and are dropped on cancel, so reopening
    // starts again from the state.
    if (ui.showHorarioDialog) {
        var inicio by remember { mutableStateOf(ui.horaInicio) }
        var fin by remember { mutableStateOf(ui.horaFin) }
        var fijar by remember { mutableStateOf(ui.fijarSalidaComoFinSesion) }
        AlertDialog(
            onDismissRequest = viewModel::cerrarDialogos,
            title = { Text("Horario de la sesión") },
            text = {
                Column {
                    // No hour format is checked here; Guardar sends both values trimmed of
                    // surrounding spaces.
                    OutlinedTextField(inicio, { inicio = it }, label = { Text("Hora inicio") }, singleLine = true)
                    OutlinedTextField(fin, { fin = it }, label = { Text("Hora fin") }, singleLine = true)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = fijar, onCheckedChange = { fijar = it })
                        Text("Fijar salida como fin de sesión")
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { viewModel.cambiarHorarioSesion(inicio.trim(), fin.trim(), fijar) }) { Text("Guardar") }
            },
            dismissButton = { TextButton(onClick = viewModel::cerrarDialogos) { Text("Cancelar") } }
        )
    }
}

/**
 * A full-width colored strip: the message takes all width left over through weight(1f), and the
 * optional extra content, such as a switch or button, sits at the right end.
 */
@Composable
private fun Banner(texto: String, fondo: Color, color: Color, extra: @Composable () -> Unit = {}) {
    Row(
        modifier = Modifier.fillMaxWidth().background(fondo, RoundedCornerShape(8.dp)).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(texto, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        extra()
    }
}

/**
 * Asks for a free-text reason and hands it to onConfirm untrimmed; the view model does the
 * trimming. The reason starts empty each time the dialog enters composition, and both Cancel and
 * tapping outside call onDismiss.
 */
@Composable
private fun MotivoDialog(titulo: String, accion: String, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    var motivo by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(titulo) },
        text = { OutlinedTextField(motivo, { motivo = it }, label = { Text("Motivo") }) },
        confirmButton = { TextButton(onClick = { onConfirm(motivo) }) { Text(accion) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}

/**
 * A confirm-or-cancel dialog with no input; onConfirm receives nothing, so the view model must
 * already hold whatever the action applies to.
 */
@Composable
private fun ConfirmDialog(titulo: String, texto: String, accion: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(titulo) },
        text = { Text(texto) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(accion) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}
