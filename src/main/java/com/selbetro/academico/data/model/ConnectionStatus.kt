/*
 * Three states the live attendance sync stream can report to the UI.
 */
package com.selbetro.academico.data.model

/** State of the live-sync (SSE) stream. */
enum class ConnectionStatus {
    CONNECTED,
    CONNECTING,
    OFFLINE
}
