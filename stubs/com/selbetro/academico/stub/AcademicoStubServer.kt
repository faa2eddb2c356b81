/*
 * Stand-in for the academic REST server that the app talks to (it can't be had here), with a plain
 * stand-in for Google sign-in at /api/auth/google. It serves only the paths that AcademicoApi and
 * SseClient call, keeps its state in memory (seeded from stubs/seed.json) and computes every answer
 * from that state. Run by hand: see README.md.
 *
 * Rules it computes for each report row:
 * - TIMESTAMP_ENTRADA_SALIDA: duracionMinutos = salida - entrada (salida = horaFinSesion when
 *   fijarSalidaComoFinSesion is set and none was marked); porcentajeAsistencia = duracion x 100 /
 *   session minutes, at most 100; cumpleUmbral70 = porcentaje >= 70; estadoFinal PRESENTE once the
 *   entrada is marked, AUSENTE when the salida leaves it under 70 %.
 * - PRESENCIA_SIMPLE: estadoFinal = asistenciaH1.
 * - DOBLE_LLAMADA_H1_H2: 50 % per hour PRESENTE; PRESENTE with any hour present, AUSENTE with both absent.
 * - JUSTIFICADO overrides all; unmarked rows are SIN_REGISTRAR.
 * metricas count rows by estadoFinal; porcentajeAsistenciaGlobal = (presentes + justificados) x 100 / total.
 */
package com.selbetro.academico.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class AcademicoStubServer(seedFile: File = File("stubs/seed.json"), port: Int = 0) {

    private class Sesion(var horaInicio: String, var horaFin: String) {
        var fijarSalidaComoFinSesion = false
        var actaCerrada = false
        val registros = mutableMapOf<String, JsonObject>()
    }

    private val gson = Gson()
    private val seed = JsonParser.parseString(seedFile.readText()).asJsonObject
    private val docente = seed.getAsJsonObject("docente")
    private val materias = seed.getAsJsonArray("materias").map { it.asJsonObject }.associateBy { it["id"].asString }
    private val sesiones = mutableMapOf<Pair<String, String>, Sesion>()
    private val tokens = mutableSetOf<String>()
    private val stream = CopyOnWriteArrayList<OutputStream>()
    private var lastUpdated = Instant.now()

    /** Holidays by fecha (yyyy-MM-dd), seeded; a test may add one. */
    val feriados: MutableMap<String, String> =
        seed.getAsJsonObject("feriados").entrySet().associate { it.key to it.value.asString }.toMutableMap()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (e: Exception) {
                reply(exchange, 400, error(e.message ?: "Solicitud inválida"))
            }
        }
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start() = apply { server.start() }

    fun stop() {
        stream.forEach { runCatching { it.close() } }
        server.stop(0)
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path == "/api/auth/login" && ex.requestMethod == "POST" -> login(ex)
            path == "/api/auth/google" -> google(ex)
            ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in synchronized(this) { tokens } ->
                reply(ex, 401, error("No autorizado"))
            path == "/api/materias" -> reply(ex, 200, JsonObject().apply {
                addProperty("success", true)
                add("data", JsonArray().apply { materias.values.forEach { add(materiaJson(it)) } })
            })
            path == "/api/reportes/asistencia" -> reporte(ex)
            path == "/api/asistencias/doble-entrada" && ex.requestMethod == "POST" -> guardar(ex)
            path == "/api/realtime/version" -> reply(ex, 200, JsonObject().apply {
                addProperty("success", true)
                addProperty("lastUpdated", synchronized(this@AcademicoStubServer) { lastUpdated.toString() })
            })
            path == "/api/realtime/stream" -> {
                ex.responseHeaders.add("Content-Type", "text/event-stream")
                ex.sendResponseHeaders(200, 0)
                ex.responseBody.write(": conectado\n\n".toByteArray())
                ex.responseBody.flush()
                stream.add(ex.responseBody)
            }
            else -> reply(ex, 404, error("Ruta no encontrada"))
        }
    }

    private fun login(ex: HttpExchange) {
        val body = body(ex)
        if (body["email"]?.asString != docente["email"].asString || body["password"]?.asString != docente["password"].asString) {
            return reply(ex, 401, error("Credenciales inválidas"))
        }
        reply(ex, 200, JsonObject().apply {
            addProperty("success", true)
            addProperty("token", nuevoToken())
            add("usuario", usuario())
        })
    }

    /**
     * Redirects straight back to the app with a fresh token, the docente's data without its
     * password, and any state parameters from the query. It never sends the user to Google and
     * checks no account or credential. Real Google sign-in first has the user sign in with Google
     * before any token is handed back.
     */
    private fun google(ex: HttpExchange) {
        val user = URLEncoder.encode(gson.toJson(usuario()), "UTF-8")
        val state = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.startsWith("state=") }.joinToString("") { "&$it" }
        ex.responseHeaders.add("Location", "academico://auth?token=${nuevoToken()}&user=$user$state")
        ex.sendResponseHeaders(302, -1)
        ex.close()
    }

    private fun reporte(ex: HttpExchange) {
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val materia = materias[query["materiaId"]] ?: return reply(ex, 404, error("Materia no encontrada"))
        val fecha = query["fecha"] ?: return reply(ex, 400, error("Falta la fecha"))
        reply(ex, 200, JsonObject().apply {
            addProperty("success", true)
            add("reporte", synchronized(this@AcademicoStubServer) { reporteJson(materia, fecha) })
        })
    }

    private fun reporteJson(materia: JsonObject, fecha: String): JsonObject {
        val sesion = sesion(materia, fecha)
        val minutosSesion = minutos(sesion.horaFin) - minutos(sesion.horaInicio)
        val detalles = materia.getAsJsonArray("alumnos").map { alumno ->
            fila(alumno.asJsonObject, materia["modoAsistencia"].asString, sesion, minutosSesion)
        }
        val cuenta = detalles.groupingBy { it["estadoFinal"].asString }.eachCount()
        val total = detalles.size
        val presentes = cuenta["PRESENTE"] ?: 0
        val justificados = cuenta["JUSTIFICADO"] ?: 0
        return JsonObject().apply {
            add("materia", materiaJson(materia))
            addProperty("fecha", fecha)
            addProperty("horaInicioSesion", sesion.horaInicio)
            addProperty("horaFinSesion", sesion.horaFin)
            addProperty("fijarSalidaComoFinSesion", sesion.fijarSalidaComoFinSesion)
            addProperty("duracionClaseMinutos", minutosSesion)
            addProperty("actaCerrada", sesion.actaCerrada)
            addProperty("esFeriado", fecha in feriados)
            feriados[fecha]?.let { addProperty("motivoFeriado", it) }
            add("detalles", JsonArray().apply { detalles.forEach { add(it) } })
            add("metricas", JsonObject().apply {
                addProperty("totalMatriculados", total)
                addProperty("presentes", presentes)
                addProperty("ausentes", cuenta["AUSENTE"] ?: 0)
                addProperty("justificados", justificados)
                addProperty("sinRegistrar", cuenta["SIN_REGISTRAR"] ?: 0)
                addProperty("porcentajeAsistenciaGlobal", if (total == 0) 0 else (presentes + justificados) * 100 / total)
            })
        }
    }

    private fun fila(alumno: JsonObject, modo: String, sesion: Sesion, minutosSesion: Int): JsonObject {
        val fila = alumno.deepCopy()
        val registro = sesion.registros[alumno["alumnoId"].asString] ?: JsonObject()
        registro.entrySet().forEach { (k, v) -> fila.add(k, v) }
        val h1 = registro.texto("asistenciaH1") ?: SIN_REGISTRAR
        val h2 = registro.texto("asistenciaH2") ?: SIN_REGISTRAR
        var porcentaje = 0
        var estado = when (modo) {
            "PRESENCIA_SIMPLE" -> h1.also { porcentaje = if (h1 == PRESENTE) 100 else 0 }
            "DOBLE_LLAMADA_H1_H2" -> {
                porcentaje = listOf(h1, h2).count { it == PRESENTE } * 50
                when {
                    porcentaje > 0 -> PRESENTE
                    h1 == AUSENTE && h2 == AUSENTE -> AUSENTE
                    else -> SIN_REGISTRAR
                }
            }
            else -> {
                val entrada = registro.texto("horaEntradaLocal")
                val salida = registro.texto("horaSalidaLocal")
                    ?: sesion.horaFin.takeIf { sesion.fijarSalidaComoFinSesion && entrada != null }
                if (entrada != null && salida != null) {
                    val duracion = (minutos(salida) - minutos(entrada)).coerceAtLeast(0)
                    porcentaje = if (minutosSesion <= 0) 0 else minOf(100, duracion * 100 / minutosSesion)
                    fila.addProperty("horaSalidaLocal", salida)
                    fila.addProperty("duracionMinutos", duracion)
                }
                when {
                    entrada == null -> SIN_REGISTRAR
                    salida != null && porcentaje < 70 -> AUSENTE
                    else -> PRESENTE
                }
            }
        }
        if (registro.texto("estadoForzado") == JUSTIFICADO) estado = JUSTIFICADO
        fila.addProperty("asistenciaH1", h1)
        fila.addProperty("asistenciaH2", h2)
        fila.addProperty("porcentajeAsistencia", porcentaje)
        fila.addProperty("cumpleUmbral70", porcentaje >= 70)
        fila.addProperty("estadoFinal", estado)
        return fila
    }

    private fun guardar(ex: HttpExchange) {
        val body = body(ex)
        val materia = materias[body.texto("materiaId")] ?: return reply(ex, 404, error("Materia no encontrada"))
        val fecha = body.texto("fecha") ?: return reply(ex, 400, error("Falta la fecha"))
        val evento: String
        synchronized(this) {
            val sesion = sesion(materia, fecha)
            val accion = body.texto("accion")
            if (sesion.actaCerrada && accion != "REABRIR_ACTA") return reply(ex, 200, error("El acta está cerrada"))
            evento = when {
                accion == "CERRAR_ACTA" -> "acta_cerrada".also { sesion.actaCerrada = true }
                accion == "REABRIR_ACTA" -> {
                    if (body.texto("motivo").isNullOrBlank()) {
                        return reply(ex, 200, error("El motivo es obligatorio para reabrir el acta"))
                    }
                    "acta_reabierta".also { sesion.actaCerrada = false }
                }
                accion != null -> return reply(ex, 400, error("Acción desconocida: $accion"))
                body["soloActualizarHorarioSesion"]?.asBoolean == true -> {
                    body.texto("horaInicioSesion")?.let { sesion.horaInicio = it.take(5) }
                    body.texto("horaFinSesion")?.let { sesion.horaFin = it.take(5) }
                    sesion.fijarSalidaComoFinSesion = body["fijarSalidaComoFinSesion"]?.asBoolean ?: false
                    "materia_updated"
                }
                body.has("asistencias") -> {
                    body.getAsJsonArray("asistencias").forEach { registrar(sesion, it.asJsonObject) }
                    "asistencia_guardada"
                }
                else -> "asistencia_guardada".also { registrar(sesion, body) }
            }
            lastUpdated = maxOf(Instant.now(), lastUpdated.plusMillis(1))
        }
        reply(ex, 200, JsonObject().apply { addProperty("success", true) })
        emitir(evento, materia["id"].asString, fecha, body.texto("alumnoId"))
    }

    /** Stores the row's non-null marks over the ones it had. */
    private fun registrar(sesion: Sesion, request: JsonObject) {
        val alumnoId = request.texto("alumnoId") ?: throw IllegalArgumentException("Falta alumnoId")
        val registro = sesion.registros.getOrPut(alumnoId) { JsonObject() }
        for (campo in CAMPOS_REGISTRO) {
            request[campo]?.takeUnless { it.isJsonNull }?.let { registro.add(campo, it) }
        }
    }

    /** Sends one change on the stream, as another client of the server would see it. */
    fun emitir(evento: String, materiaId: String, fecha: String, alumnoId: String? = null) {
        val data = JsonObject().apply {
            addProperty("materiaId", materiaId)
            addProperty("fecha", fecha)
            alumnoId?.let { addProperty("alumnoId", it) }
        }
        val payload = JsonObject().apply {
            addProperty("event", evento)
            add("data", data)
            addProperty("timestamp", Instant.now().toString())
        }
        val bytes = "data: ${gson.toJson(payload)}\n\n".toByteArray()
        for (out in stream) {
            try {
                synchronized(out) { out.write(bytes); out.flush() }
            } catch (e: Exception) {
                stream.remove(out)
            }
        }
    }

    private fun sesion(materia: JsonObject, fecha: String) = sesiones.getOrPut(materia["id"].asString to fecha) {
        Sesion(materia["hora_inicio"].asString, materia["hora_fin"].asString)
    }

    private fun materiaJson(materia: JsonObject) = materia.deepCopy().apply { remove("alumnos") }

    private fun usuario() = docente.deepCopy().apply { remove("password") }

    private fun nuevoToken() = UUID.randomUUID().toString().also { synchronized(this) { tokens.add(it) } }

    private fun minutos(hora: String) = hora.split(":").let { it[0].toInt() * 60 + it[1].toInt() }

    private fun body(ex: HttpExchange) = JsonParser.parseString(ex.requestBody.reader().readText()).asJsonObject

    private fun JsonObject.texto(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun error(message: String) = JsonObject().apply {
        addProperty("success", false)
        addProperty("error", message)
    }

    private fun reply(ex: HttpExchange, status: Int, json: JsonElement) {
        val bytes = gson.toJson(json).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val PRESENTE = "PRESENTE"
        const val AUSENTE = "AUSENTE"
        const val JUSTIFICADO = "JUSTIFICADO"
        const val SIN_REGISTRAR = "SIN_REGISTRAR"
        val CAMPOS_REGISTRO = listOf(
            "asistenciaH1", "asistenciaH2", "horaEntradaLocal", "horaSalidaLocal", "marcaEntradaUtc",
            "marcaSalidaUtc", "estadoForzado", "observaciones"
        )
    }
}

/** Starts the stub on 127.0.0.1 (port from the first argument, 8080 by default) and prints its URL. */
fun main(args: Array<String>) {
    val server = AcademicoStubServer(port = args.firstOrNull()?.toInt() ?: 8080).start()
    println("Servidor académico de prueba en ${server.url}")
}
