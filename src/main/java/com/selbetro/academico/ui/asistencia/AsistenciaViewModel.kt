/*
 * Holds the attendance state of one materia and fecha, loads its report, and turns each mark,
 * justification and acta change into a repository call. The constructor builds the initial state
 * and starts three coroutines under one syncJob: connection status, realtime events and offline
 * version polling. It then starts the repository sync and loads the report. Every change runs
 * through ejecutar, which flags saving, records any error and reloads silently. Marking methods
 * check marcacionBloqueada before sending, and stopSync ends both the coroutines and the stream.
 */
package com.selbetro.academico.ui.asistencia

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selbetro.academico.data.model.AlumnoAsistenciaDto
import com.selbetro.academico.data.model.AsistenciasMasivasRequest
import com.selbetro.academico.data.model.ConnectionStatus
import com.selbetro.academico.data.model.GuardarAsistenciaRequest
import com.selbetro.academico.data.model.MateriaDto
import com.selbetro.academico.data.model.RealtimePayloadDto
import com.selbetro.academico.data.repository.AsistenciaRepository
import com.selbetro.academico.data.repository.AuthRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Marking is off while the acta is closed, on a holiday, or on a non-class day unless forced. */
internal val AsistenciaUiState.marcacionBloqueada: Boolean
    get() = actaCerrada || esFeriado || (!esDiaOficialClase && !forzarHabilitacionDiaNoLectivo)

/**
 * Takes the materia's fields as plain values, with the mode as text and the class days as numbers,
 * plus the two repositories it calls.
 */
class AsistenciaViewModel(
    internal val materiaId: String,
    codigo: String,
    nombre: String,
    modoAsistencia: String,
    diasClase: List<Int>,
    horaInicio: String,
    horaFin: String,
    internal val asistenciaRepository: AsistenciaRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    // Internal so the collector classes can reach it; the screen reads only the read-only uiState
    // view.
    internal val _uiState: MutableStateFlow<AsistenciaUiState>
    val uiState: StateFlow<AsistenciaUiState>

    private var syncJob: Job? = null

    init {
        // The text mode becomes the enum by MateriaDto's own rule.
        val modo = MateriaDto(id = materiaId, codigo = codigo, nombre = nombre, modoAsistencia = modoAsistencia)
            .modoAsistenciaEnum
        // The first state carries only the materia's fields; every other field keeps
        // AsistenciaUiState's defaults.
        val inicial = AsistenciaUiState(
            materiaId = materiaId,
            codigo = codigo,
            nombre = nombre,
            modoAsistencia = modo,
            diasClase = diasClase,
            horaInicio = horaInicio,
            horaFin = horaFin
        )
        // Moves fecha to fechaClaseMasReciente when that is non-null and otherwise keeps the
        // state's own fecha. The flow exists before any coroutine starts, because all of them read
        // it.
        _uiState = MutableStateFlow(inicial.fechaClaseMasReciente?.let { inicial.copy(fecha = it) } ?: inicial)
        uiState = _uiState.asStateFlow()

        // The three collectors are children of one job, so cancelling syncJob in stopSync stops
        // all of them together.
        syncJob = viewModelScope.launch {
            launch { asistenciaRepository.connectionStatus.collect(ObserveConnectionStatusCollector(this@AsistenciaViewModel)) }
            launch { asistenciaRepository.realtimeEvents.collect(ObserveRealtimeEventsCollector(this@AsistenciaViewModel)) }
            launch { pollVersionWhileOffline() }
        }
        // The repository stream starts once the collectors are in place, and the first report
        // loads with the spinner.
        asistenciaRepository.startSync()
        loadReporte()
    }

    /** Ends the live sync; the screen calls it when it leaves. */
    fun stopSync() {
        // Cancels the collectors and poller, then stops the repository stream; the screen state is
        // left as it is.
        syncJob?.cancel()
        asistenciaRepository.stopSync()
    }

    // Without the stream, the server's version is checked every few seconds instead.
    private suspend fun pollVersionWhileOffline() {
        // lastVersion stays null until the first successful read, so the first version only sets
        // the baseline and never reloads. For example, reads a, a, b reload once, on the third; a
        // failed read changes nothing.
        var lastVersion: String? = null
        while (true) {
            delay(VERSION_POLL_MS)
            // While connected, the stream brings the changes, so the poll skips the request and
            // keeps lastVersion as it was.
            if (_uiState.value.connectionStatus == ConnectionStatus.CONNECTED) continue
            asistenciaRepository.getRealtimeVersion().onSuccess { version ->
                if (lastVersion != null && version != lastVersion) loadReporteBody(silent = true)
                lastVersion = version
            }
        }
    }

    // silent is passed on to loadReporteBody; only the first load and date changes use the default
    // with the spinner.
    fun loadReporte(silent: Boolean = false) {
        viewModelScope.launch { loadReporteBody(silent) }
    }

    /** An event of another materia or fecha changes nothing; otherwise the report reloads silently. */
    fun handleRemoteAsistenciaSaved(payload: RealtimePayloadDto) {
        // If data is absent or not a JSON object, data is null, both checks come out false and the
        // report reloads.
        val data = payload.data?.takeIf { it.isJsonObject }?.asJsonObject
        // A missing field also counts as a match. For example, data with the same materiaId and no
        // fecha still reloads, while a different fecha alone returns early.
        val otraMateria = data?.get("materiaId")?.asString?.let { it != materiaId } ?: false
        val otraFecha = data?.get("fecha")?.asString?.let { it != _uiState.value.fecha } ?: false
        if (otraMateria || otraFecha) return
        loadReporte(silent = true)
    }

    // ── Filtros y fecha ──────────────────────────────────────────────────────

    fun cambiarFecha(dias: Int) {
        val cal = Calendar.getInstance()
        // If fecha cannot be parsed, the count starts from today. Calendar rolls months and years,
        // so one day back from the first of a month gives the last day of the previous month.
        cal.time = formatoFecha().parse(_uiState.value.fecha) ?: Date()
        cal.add(Calendar.DAY_OF_YEAR, dias)
        // Rows and error are cleared together with the date, so the old day's students never show
        // under the new date while it loads.
        _uiState.value = _uiState.value.copy(fecha = formatoFecha().format(cal.time), alumnos = emptyList(), error = null)
        loadReporte()
    }

    fun onSearchQueryChanged(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)
    }

    fun onForzarDiaNoLectivoChanged(forzar: Boolean) {
        _uiState.value = _uiState.value.copy(forzarHabilitacionDiaNoLectivo = forzar)
    }

    // ── Marcaciones ──────────────────────────────────────────────────────────

    fun marcarEntrada(alumno: AlumnoAsistenciaDto) = guardarMarca(
        request(alumno).copy(horaEntradaLocal = horaLocal(), marcaEntradaUtc = ahoraUtc())
    )

    // Only stores the student and the flag; the save waits for the confirm dialog's marcarSalida.
    fun abrirDialogSalida(alumno: AlumnoAsistenciaDto) {
        _uiState.value = _uiState.value.copy(showSalidaDialog = true, alumnoParaSalida = alumno)
    }

    fun marcarSalida() {
        // The student is read before cerrarDialogos, which sets alumnoParaSalida to null.
        val alumno = _uiState.value.alumnoParaSalida ?: return
        cerrarDialogos()
        guardarMarca(request(alumno).copy(horaSalidaLocal = horaLocal(), marcaSalidaUtc = ahoraUtc()))
    }

    // Works on alumnos, not filteredAlumnos. For example, of three students, one with an entrada
    // and one JUSTIFICADO, only the third is sent.
    fun marcarEntradaTodos() = guardarMasivo(
        _uiState.value.alumnos.filter { it.horaEntradaLocal.isNullOrBlank() && it.estadoFinal != "JUSTIFICADO" }
    ) { request(it).copy(horaEntradaLocal = horaLocal(), marcaEntradaUtc = ahoraUtc()) }

    // A student needs an entrada and no salida to be included; students with no entrada are
    // skipped and never get a salida on its own.
    fun marcarSalidaTodos() = guardarMasivo(
        _uiState.value.alumnos.filter { !it.horaEntradaLocal.isNullOrBlank() && it.horaSalidaLocal.isNullOrBlank() }
    ) { request(it).copy(horaSalidaLocal = horaLocal(), marcaSalidaUtc = ahoraUtc()) }

    /** PRESENCIA_SIMPLE: estado is PRESENTE or AUSENTE. */
    fun marcarPresencia(alumno: AlumnoAsistenciaDto, estado: String) =
        guardarMarca(request(alumno).copy(asistenciaH1 = estado, horaEntradaLocal = horaLocal(), marcaEntradaUtc = ahoraUtc()))

    // Besides the base fields, sends only the flipped value of the hour the row shows; toggleH2
    // does the same for asistenciaH2.
    fun toggleH1(alumno: AlumnoAsistenciaDto) =
        guardarMarca(request(alumno).copy(asistenciaH1 = alternar(alumno.asistenciaH1)))

    fun toggleH2(alumno: AlumnoAsistenciaDto) =
        guardarMarca(request(alumno).copy(asistenciaH2 = alternar(alumno.asistenciaH2)))

    // Any value other than PRESENTE, AUSENTE included, becomes PRESENTE.
    private fun alternar(estado: String) = if (estado == "PRESENTE") "AUSENTE" else "PRESENTE"

    // A base row with the materia, the student and the fecha shown now; callers copy in the fields
    // for their kind of mark.
    private fun request(alumno: AlumnoAsistenciaDto) =
        GuardarAsistenciaRequest(materiaId = materiaId, alumnoId = alumno.alumnoId, fecha = _uiState.value.fecha)

    // The lock is checked here as well as in the UI, so a tap that arrives after the acta closes,
    // or on a holiday, sends nothing.
    private fun guardarMarca(request: GuardarAsistenciaRequest) {
        if (_uiState.value.marcacionBloqueada) return
        ejecutar { asistenciaRepository.guardarAsistencia(request) }
    }

    private fun guardarMasivo(alumnos: List<AlumnoAsistenciaDto>, fila: (AlumnoAsistenciaDto) -> GuardarAsistenciaRequest) {
        // An empty selection returns before any request, so neither the saving flag nor a reload
        // happens.
        if (_uiState.value.marcacionBloqueada || alumnos.isEmpty()) return
        // fila builds each row as it is mapped, so every row takes its own time stamp.
        val request = AsistenciasMasivasRequest(materiaId, _uiState.value.fecha, alumnos.map(fila))
        ejecutar { asistenciaRepository.guardarAsistenciasMasivas(request) }
    }

    // ── Justificación ────────────────────────────────────────────────────────

    fun abrirDialogJustificar(alumno: AlumnoAsistenciaDto) {
        _uiState.value = _uiState.value.copy(showJustificarDialog = true, alumnoAJustificar = alumno)
    }

    fun justificarAlumno(motivo: String) {
        // The student is read before cerrarDialogos clears alumnoAJustificar.
        val alumno = _uiState.value.alumnoAJustificar ?: return
        // A blank reason sets error and returns with the dialog still open. Justification is not
        // checked against marcacionBloqueada.
        if (motivo.isBlank()) {
            _uiState.value = _uiState.value.copy(error = "Ingresa el motivo de la justificación")
            return
        }
        cerrarDialogos()
        ejecutar {
            asistenciaRepository.justificarAlumno(materiaId, alumno.alumnoId, _uiState.value.fecha, motivo.trim(), usuario())
        }
    }

    // ── Acta y horario ───────────────────────────────────────────────────────

    fun abrirDialogCerrar() {
        _uiState.value = _uiState.value.copy(showCerrarDialog = true)
    }

    // Closes the acta for the current fecha, sending the current user's name and role.
    fun cerrarActa() {
        cerrarDialogos()
        ejecutar { asistenciaRepository.cerrarActa(materiaId, _uiState.value.fecha, usuario(), rol()) }
    }

    fun abrirDialogReabrir() {
        _uiState.value = _uiState.value.copy(showReabrirDialog = true)
    }

    // Reopening skips the marking lock, because it has to work while the acta is closed.
    fun reabrirActa(motivo: String) {
        cerrarDialogos()
        ejecutar { asistenciaRepository.reabrirActa(materiaId, _uiState.value.fecha, usuario(), rol(), motivo.trim()) }
    }

    fun abrirDialogHorario() {
        _uiState.value = _uiState.value.copy(showHorarioDialog = true)
    }

    // The dialog has already trimmed these values, and they are sent as they arrive.
    fun cambiarHorarioSesion(horaInicio: String, horaFin: String, fijarSalidaComoFinSesion: Boolean) {
        cerrarDialogos()
        ejecutar {
            asistenciaRepository.cambiarHorarioSesion(materiaId, _uiState.value.fecha, horaInicio, horaFin, fijarSalidaComoFinSesion)
        }
    }

    // Hides every dialog and drops both chosen students in one copy, so each show flag and its
    // student always clear together.
    fun cerrarDialogos() {
        _uiState.value = _uiState.value.copy(
            showReabrirDialog = false,
            showCerrarDialog = false,
            showHorarioDialog = false,
            showJustificarDialog = false,
            alumnoAJustificar = null,
            showSalidaDialog = false,
            alumnoParaSalida = null
        )
    }

    // Without a current user, the name falls back to Docente and the role to DOCENTE.
    private fun usuario() = authRepository.getCurrentUser()?.nombre ?: "Docente"
    private fun rol() = authRepository.getCurrentUser()?.rol ?: "DOCENTE"

    /** Runs one change with isSaving on, then reloads silently; a failure goes to error. */
    private fun ejecutar(accion: suspend () -> Result<Unit>) {
        // error is cleared before the call and afterwards set to the failure's message, or to null
        // on success. The silent reload runs either way, so the rows show the server's view after
        // a failed save too.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSaving = true, error = null)
            val result = accion()
            _uiState.value = _uiState.value.copy(isSaving = false, error = result.exceptionOrNull()?.message)
            loadReporteBody(silent = true)
        }
    }

    // Builds a new formatter on every call, so no SimpleDateFormat instance is shared between
    // coroutines.
    private fun formatoFecha() = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private fun horaLocal() = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
    // A UTC stamp with a literal Z under Locale.US, while horaLocal uses the device's zone and
    // locale.
    private fun ahoraUtc() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    private companion object {
        // The offline poll interval: 5,000 ms is five seconds.
        const val VERSION_POLL_MS = 5_000L
    }
}
