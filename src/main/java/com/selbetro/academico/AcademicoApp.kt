/*
 * Holds the app-wide objects: onCreate builds the preferences store, the HTTP stack, the
 * server-sent-events client and the repositories once, each after the objects it needs. The
 * companion hands out the instance to code without a Context. A shared flow carries OAuth outcomes
 * from the activity to whoever collects them.
 */
package com.selbetro.academico

import android.app.Application
import com.selbetro.academico.data.api.RetrofitProvider
import com.selbetro.academico.data.api.SseClient
import com.selbetro.academico.data.repository.AsistenciaRepository
import com.selbetro.academico.data.repository.AuthRepository
import com.selbetro.academico.data.repository.MateriasRepository
import com.selbetro.academico.util.PreferencesManager
import kotlinx.coroutines.flow.MutableSharedFlow

class AcademicoApp : Application() {

    // Core singletons, initialized in onCreate
    lateinit var preferencesManager: PreferencesManager
    lateinit var retrofitProvider: RetrofitProvider
    lateinit var sseClient: SseClient

    // Repositories
    lateinit var authRepository: AuthRepository
    lateinit var materiasRepository: MateriasRepository
    lateinit var asistenciaRepository: AsistenciaRepository

    // OAuth event channel
    val oAuthLoginEvent = MutableSharedFlow<OAuthResult>(extraBufferCapacity = 1)

    companion object {
        private lateinit var instance: AcademicoApp
        // Throws until onCreate has run and assigned the instance.
        fun getInstance(): AcademicoApp = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        preferencesManager = PreferencesManager(this)
        retrofitProvider = RetrofitProvider(preferencesManager)
        // Receives the same OkHttpClient, with its interceptors and timeouts, rather than a
        // separate one.
        sseClient = SseClient(preferencesManager, retrofitProvider.okHttpClient)

        authRepository = AuthRepository(retrofitProvider, preferencesManager)
        materiasRepository = MateriasRepository(retrofitProvider)
        asistenciaRepository = AsistenciaRepository(retrofitProvider, sseClient)
    }
}
