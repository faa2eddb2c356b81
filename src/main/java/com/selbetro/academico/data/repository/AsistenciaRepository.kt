/*
 * Wraps the attendance HTTP API and a server-sent-events client behind one repository used from
 * coroutines. Each suspend call switches to Dispatchers.IO, calls one endpoint on
 * retrofitProvider.api, and turns a non-2xx status, a body whose success flag is not true, or a
 * thrown exception into Result.failure instead of throwing. The realtime flows come straight from
 * sseClient, and startSync and stopSync only forward to its start and stop. Closing, reopening,
 * rescheduling and justifying all go through ejecutarAccionAsistencia and differ only in the
 * untyped map they send.
 */
package com.selbetro.academico.data.repository

import com.selbetro.academico.data.api.RetrofitProvider
import com.selbetro.academico.data.api.SseClient
import com.selbetro.academico.data.model.AsistenciasMasivasRequest
import com.selbetro.academico.data.model.ConnectionStatus
import com.selbetro.academico.data.model.GuardarAsistenciaRequest
import com.selbetro.academico.data.model.RealtimePayloadDto
import com.selbetro.academico.data.model.ReporteAsistenciaData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

class AsistenciaRepository(
    private val retrofitProvider: RetrofitProvider,
    private val sseClient: SseClient
) {
    /**
     * Both properties are read from sseClient once, at construction, so callers collect the
     * client's own flows rather than copies held here.
     */
    val realtimeEvents: SharedFlow<RealtimePayloadDto> = sseClient.events
    val connectionStatus: StateFlow<ConnectionStatus> = sseClient.connectionStatus

    fun startSync() {
        sseClient.start()
    }

    fun stopSync() {
        sseClient.stop()
    }

    suspend fun getReporte(materiaId: String, fecha: String): Result<ReporteAsistenciaData> =
        withContext(Dispatchers.IO) {
            try {
                val response = retrofitProvider.api.getReporteAsistencia(materiaId, fecha)
                // A 200 response whose body says success=false, or has no body, or has no success
                // field, fails here just like an HTTP error does.
                if (!response.isSuccessful || response.body()?.success != true) {
                    // The server's error text is preferred, and the fixed Spanish message is used
                    // only when the body is missing or has no error.
                    val error = response.body()?.error ?: "Error al obtener reporte de asistencia"
                    return@withContext Result.failure(Exception(error))
                }
                // A successful body without a reporte yields a default ReporteAsistenciaData
                // rather than a failure, so callers cannot tell "no report" from an empty one.
                Result.success(response.body()?.reporte ?: ReporteAsistenciaData())
            } catch (e: Exception) {
                // Network, parsing and any other Exception from the call all become Result.failure
                // with the original exception kept.
                Result.failure(e)
            }
        }

    suspend fun guardarAsistencia(request: GuardarAsistenciaRequest): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                val response = retrofitProvider.api.guardarAsistencia(request)
                if (!response.isSuccessful || response.body()?.success != true) {
                    val error = response.body()?.error ?: "Error al guardar asistencia"
                    return@withContext Result.failure(Exception(error))
                }
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    suspend fun guardarAsistenciasMasivas(request: AsistenciasMasivasRequest): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                val response = retrofitProvider.api.guardarAsistenciasMasivas(request)
                if (!response.isSuccessful || response.body()?.success != true) {
                    val error = response.body()?.error ?: "Error al guardar asistencias masivas"
                    return@withContext Result.failure(Exception(error))
                }
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    suspend fun cerrarActa(
        materiaId: String,
        fecha: String,
        usuario: String,
        rol: String,
        motivo: String? = null
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The server tells the action apart by the "accion" key. A null motivo is replaced by
            // a fixed closing text, so the key is always sent.
            val payload = mapOf(
                "accion" to "CERRAR_ACTA",
                "materiaId" to materiaId,
                "fecha" to fecha,
                "usuario" to usuario,
                "rol" to rol,
                "motivo" to (motivo ?: "Cierre formal de acta desde aplicación móvil")
            )
            val response = retrofitProvider.api.ejecutarAccionAsistencia(payload)
            if (!response.isSuccessful || response.body()?.success != true) {
                // Unlike the save methods, this falls back to the raw error body text before the
                // fixed message. For example, a 500 with a plain-text body reports that text.
                val err = response.body()?.error ?: response.errorBody()?.string() ?: "Error al cerrar acta"
                return@withContext Result.failure(Exception(err))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun reabrirActa(
        materiaId: String,
        fecha: String,
        usuario: String,
        rol: String,
        motivo: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Reopening takes a required motivo, and it is sent exactly as given with no default
            // text.
            val payload = mapOf(
                "accion" to "REABRIR_ACTA",
                "materiaId" to materiaId,
                "fecha" to fecha,
                "usuario" to usuario,
                "rol" to rol,
                "motivo" to motivo
            )
            val response = retrofitProvider.api.ejecutarAccionAsistencia(payload)
            if (!response.isSuccessful || response.body()?.success != true) {
                // Uses the same three-step message fallback as cerrarActa.
                val err = response.body()?.error ?: response.errorBody()?.string() ?: "Error al reabrir acta"
                return@withContext Result.failure(Exception(err))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun cambiarHorarioSesion(
        materiaId: String,
        fecha: String,
        horaInicio: String,
        horaFin: String,
        fijarSalidaComoFinSesion: Boolean = false
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // This payload carries no "accion". The soloActualizarHorarioSesion=true flag is what
            // marks it as a schedule-only update on the shared endpoint.
            val payload = mapOf(
                "soloActualizarHorarioSesion" to true,
                "materiaId" to materiaId,
                "fecha" to fecha,
                "horaInicioSesion" to horaInicio,
                "horaFinSesion" to horaFin,
                "fijarSalidaComoFinSesion" to fijarSalidaComoFinSesion
            )
            val response = retrofitProvider.api.ejecutarAccionAsistencia(payload)
            if (!response.isSuccessful || response.body()?.success != true) {
                // Unlike the acta actions, errorBody is not consulted here, so a non-2xx response
                // without a parsed body gets the fixed message.
                val error = response.body()?.error ?: "Error al cambiar horario de sesión"
                return@withContext Result.failure(Exception(error))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun justificarAlumno(
        materiaId: String,
        alumnoId: String,
        fecha: String,
        motivo: String,
        usuario: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Justifying sets both estadoForzado and tipoAccion to JUSTIFICADO. The reason is sent
            // as observaciones and the user as modificadoPor.
            val payload = mapOf(
                "materiaId" to materiaId,
                "alumnoId" to alumnoId,
                "fecha" to fecha,
                "estadoForzado" to "JUSTIFICADO",
                "tipoAccion" to "JUSTIFICADO",
                "observaciones" to motivo,
                "modificadoPor" to usuario
            )
            val response = retrofitProvider.api.ejecutarAccionAsistencia(payload)
            if (!response.isSuccessful || response.body()?.success != true) {
                val error = response.body()?.error ?: "Error al justificar alumno"
                return@withContext Result.failure(Exception(error))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getRealtimeVersion(): Result<String?> =
        withContext(Dispatchers.IO) {
            try {
                val response = retrofitProvider.api.getRealtimeVersion()
                // Failure here always carries the fixed message, and any error text in the body is
                // ignored.
                if (!response.isSuccessful || response.body()?.success != true) {
                    return@withContext Result.failure(Exception("Error al consultar versión en tiempo real"))
                }
                // Success can carry null when the body has no lastUpdated, so callers must handle
                // a present-but-empty version.
                Result.success(response.body()?.lastUpdated)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
}
