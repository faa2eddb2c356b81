/*
 * Declares the server calls for Retrofit. Every method suspends and returns a Response, so a
 * non-2xx status arrives as a value to inspect while network failures still throw. Paths have no
 * leading slash, so they resolve under the base URL's path, which RetrofitProvider ends with a
 * slash.
 */
package com.selbetro.academico.data.api

import com.selbetro.academico.data.model.AsistenciasMasivasRequest
import com.selbetro.academico.data.model.GenericApiResponse
import com.selbetro.academico.data.model.GuardarAsistenciaRequest
import com.selbetro.academico.data.model.LoginRequest
import com.selbetro.academico.data.model.LoginResponse
import com.selbetro.academico.data.model.MateriasResponse
import com.selbetro.academico.data.model.RealtimeVersionResponse
import com.selbetro.academico.data.model.ReporteAsistenciaResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** Interface Retrofit de los endpoints del servidor académico */
interface AcademicoApi {

    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @GET("api/materias")
    suspend fun getMaterias(): Response<MateriasResponse>

    /**
     * These three calls share one endpoint and differ only in the body sent: one record, a batch,
     * or a free-form action map.
     */
    @POST("api/asistencias/doble-entrada")
    suspend fun guardarAsistencia(@Body request: GuardarAsistenciaRequest): Response<GenericApiResponse>

    @POST("api/asistencias/doble-entrada")
    suspend fun guardarAsistenciasMasivas(@Body request: AsistenciasMasivasRequest): Response<GenericApiResponse>

    /**
     * Without JvmSuppressWildcards the Java signature gets a wildcard value type, which Retrofit
     * rejects for a parameter.
     */
    @POST("api/asistencias/doble-entrada")
    suspend fun ejecutarAccionAsistencia(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<GenericApiResponse>

    @GET("api/reportes/asistencia")
    suspend fun getReporteAsistencia(
        @Query("materiaId") materiaId: String,
        @Query("fecha") fecha: String
    ): Response<ReporteAsistenciaResponse>

    @GET("api/realtime/version")
    suspend fun getRealtimeVersion(): Response<RealtimeVersionResponse>
}
