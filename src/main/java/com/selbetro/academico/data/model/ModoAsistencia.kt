/*
 * Enumerates three modes, each paired with a fixed human-readable label string.
 */
package com.selbetro.academico.data.model

enum class ModoAsistencia(val label: String) {
    PRESENCIA_SIMPLE("Presencia Simple (1 toque)"),
    DOBLE_LLAMADA_H1_H2("Doble Llamada (H1 / H2)"),
    TIMESTAMP_ENTRADA_SALIDA("Timestamp Entrada / Salida (70%)")
}
