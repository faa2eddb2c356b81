package com.selbetro.academico.ui.asistencia

import com.selbetro.academico.data.model.AlumnoAsistenciaDto
import com.selbetro.academico.data.model.AsistenciaMetricasDto
import com.selbetro.academico.data.model.ConnectionStatus
import com.selbetro.academico.data.model.ModoAsistencia
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * UI State para la pantalla de Asistencia.
 */
data class AsistenciaUiState(
    // Metadata del curso
    val materiaId: String = "",
    val codigo: String = "",
    val nombre: String = "",
    val modoAsistencia: ModoAsistencia = ModoAsistencia.TIMESTAMP_ENTRADA_SALIDA,
    val diasClase: List<Int> = listOf(5), // Viernes por defecto
    val horaInicio: String = "18:00",
    val horaFin: String = "22:00",
    val fijarSalidaComoFinSesion: Boolean = false,
    val actaCerrada: Boolean = false,

    // Control de feriados
    val esFeriado: Boolean = false,
    val motivoFeriado: String? = null,

    // Fecha seleccionada (formato YYYY-MM-DD)
    val fecha: String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()),

    // Lista de alumnos
    val alumnos: List<AlumnoAsistenciaDto> = emptyList(),

    // Filtro de búsqueda dinámica
    val searchQuery: String = "",

    // Métricas calculadas
    val metricas: AsistenciaMetricasDto = AsistenciaMetricasDto(),

    // Estado de conexión
    val connectionStatus: ConnectionStatus = ConnectionStatus.OFFLINE,

    // Configuración adicional (ej. permitir asistencia en días no lectivos)
    val forzarHabilitacionDiaNoLectivo: Boolean = false,

    // Estados de carga
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val error: String? = null,

    // Diálogos
    val showReabrirDialog: Boolean = false,
    val showCerrarDialog: Boolean = false,
    val showHorarioDialog: Boolean = false,
    val showJustificarDialog: Boolean = false,
    val alumnoAJustificar: AlumnoAsistenciaDto? = null,
    val showSalidaDialog: Boolean = false,
    val alumnoParaSalida: AlumnoAsistenciaDto? = null
) {
    /** Lista de alumnos filtrada por el query de búsqueda. */
    val filteredAlumnos: List<AlumnoAsistenciaDto>
        get() = if (searchQuery.isBlank()) {
            alumnos
        } else {
            val q = searchQuery.trim().lowercase(Locale.getDefault())
            // The name is lowercased before matching, but cedula is compared as stored.
            alumnos.filter { alumno ->
                alumno.displayName.lowercase(Locale.getDefault()).contains(q) ||
                alumno.cedula.contains(q)
            }
        }

    val esDiaOficialClase: Boolean
        get() = try {
            val parts = fecha.split("-").map { it.toInt() }
            val cal = java.util.Calendar.getInstance()
            // Set 12 PM
            cal.set(parts[0], parts[1] - 1, parts[2], 12, 0, 0)
            // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so subtracting 1 matches the 0..6
            // numbering of diasClase; Friday gives 6 - 1 = 5.
            val day = cal.get(java.util.Calendar.DAY_OF_WEEK) - 1 // 0..6
            diasClase.contains(day)
        } catch (e: Exception) {
            // A fecha that is not numeric or has fewer than three parts counts as a class day.
            // Out-of-range parts do not land here, because a lenient Calendar rolls them over.
            true
        }

    /** Nombres decorativos de los días según días de clase */
    val diasClaseNombres: String
        get() {
            val dias = mapOf(0 to "Domingos", 1 to "Lunes", 2 to "Martes", 3 to "Miércoles", 4 to "Jueves", 5 to "Viernes", 6 to "Sábados")
            // Numbers outside 0..6 are dropped, and an empty diasClase gives "".
            return diasClase.mapNotNull { dias[it] }.joinToString(", ")
        }

    /** Calcula la fecha más reciente en el calendario que coincida con los días de clase (escaneando 29 días atrás, desde hoy) para fijar como default. */
    val fechaClaseMasReciente: String?
        get() {
            val cal = java.util.Calendar.getInstance()
            // Today plus 28 earlier days are checked. Any value from 0 to 6 matches within the
            // first 7 days, so null comes back only when diasClase holds none.
            for (i in 0 until 29) {
                val dayOfWeek = cal.get(java.util.Calendar.DAY_OF_WEEK) - 1
                if (diasClase.contains(dayOfWeek)) {
                    return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
                }
                cal.add(java.util.Calendar.DAY_OF_YEAR, -1)
            }
            return null
        }
}
