/*
 * Keeps one server-sent-event stream open to the server URL stored in preferences. It decodes each
 * event's JSON into RealtimePayloadDto and publishes it on events, while connectionStatus moves
 * through OFFLINE, CONNECTING and CONNECTED. start() clears the stopped flag and calls connect(),
 * which cancels any earlier stream and opens a new one. When that stream closes or fails, the
 * listener hands it to scheduleReconnect, which retries after 3 s unless stop() has run or the
 * stream is no longer current. Every method that touches eventSource, reconnectJob or the flag is
 * @Synchronized on the instance.
 */
package com.selbetro.academico.data.api

import android.util.Log
import com.google.gson.Gson
import com.selbetro.academico.data.model.ConnectionStatus
import com.selbetro.academico.data.model.RealtimePayloadDto
import com.selbetro.academico.util.PreferencesManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

class SseClient(
    private val preferencesManager: PreferencesManager,
    okHttpClient: OkHttpClient
) {
    private val TAG = "SseClient"
    private val gson = Gson()

    // Creamos un cliente OkHttp específico para SSE con timeouts prolongados
    // para permitir las lecturas largas (readTimeout = 0 para esperar eventos indefinidamente)
    private val sseHttpClient: OkHttpClient = okHttpClient.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * The factory uses the client with no read timeout, so each stream it creates can wait as long
     * as needed between events.
     */
    private val sseFactory = EventSources.createFactory(sseHttpClient)

    /**
     * This is the current stream; scheduleReconnect compares callback sources to it by identity,
     * so it is reassigned on every connect and set to null on stop.
     */
    private var eventSource: EventSource? = null
    private var reconnectJob: Job? = null
    /**
     * The flag is true from stop() until the next start(); both connect and the delayed retry
     * check it.
     */
    private var isManuallyStopped = false

    /**
     * There is no replay, so a new subscriber sees only later events; emit suspends only after 64
     * events are buffered for a slow subscriber.
     */
    private val _events = MutableSharedFlow<RealtimePayloadDto>(extraBufferCapacity = 64)
    val events: SharedFlow<RealtimePayloadDto> = _events.asSharedFlow()

    private val _connectionStatus = MutableStateFlow(ConnectionStatus.OFFLINE)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @Synchronized
    fun start() {
        isManuallyStopped = false
        // A pending reconnect would open a second stream beside this one.
        reconnectJob?.cancel()
        connect()
    }

    @Synchronized
    fun stop() {
        isManuallyStopped = true
        reconnectJob?.cancel()
        eventSource?.cancel()
        eventSource = null
        _connectionStatus.value = ConnectionStatus.OFFLINE
    }

    @Synchronized
    private fun connect() {
        if (isManuallyStopped) return

        val baseUrl = preferencesManager.getServerUrl().trimEnd('/')
        val url = "$baseUrl/api/realtime/stream"

        _connectionStatus.value = ConnectionStatus.CONNECTING
        Log.d(TAG, "Conectando a stream SSE en: $url")

        val request = Request.Builder()
            .url(url)
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
            .build()

        // The stream that this one replaces is ended; its callbacks no longer count.
        eventSource?.cancel()
        eventSource = sseFactory.newEventSource(request, object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                Log.d(TAG, "Stream SSE conectado exitosamente (HTTP ${response.code})")
                // CONNECTED is set only once the HTTP response arrives; until then the status
                // stays CONNECTING.
                _connectionStatus.value = ConnectionStatus.CONNECTED
            }

            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                Log.d(TAG, "Evento SSE recibido: $data")
                // Ignorar pings de conexión keep-alive u otros comentarios
                if (data.startsWith(":")) return

                try {
                    // A null result is skipped, and malformed JSON throws and is only logged, so
                    // the stream stays open.
                    val payload = gson.fromJson(data, RealtimePayloadDto::class.java)
                    if (payload != null) {
                        // emit suspends but this callback cannot, so emission is launched on the
                        // IO scope.
                        scope.launch {
                            _events.emit(payload)
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Error parseando payload SSE: ${e.message}")
                }
            }

            override fun onClosed(eventSource: EventSource) {
                Log.d(TAG, "Stream SSE cerrado por el servidor")
                // A normal close from the server takes the same retry path as a failure.
                scheduleReconnect(eventSource)
            }

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                Log.w(TAG, "Falla en stream SSE: ${t?.message}")
                scheduleReconnect(eventSource)
            }
        })
    }

    @Synchronized
    private fun scheduleReconnect(source: EventSource) {
        // After stop(), the cancel from stop() also ends up in onFailure, which must not reopen
        // the stream; nor may a stream that start() or stop() already replaced.
        if (isManuallyStopped || source !== eventSource) return
        // The status shows OFFLINE during the 3 s wait; connect switches it to CONNECTING.
        _connectionStatus.value = ConnectionStatus.OFFLINE

        // Cancelling the earlier job keeps at most one retry pending.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(3000) // Esperar 3 segundos antes de reconectar
            // The flag is checked again after the delay because stop() may have run in the
            // meantime.
            if (!isManuallyStopped) {
                connect()
            }
        }
    }
}
