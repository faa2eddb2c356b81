/*
 * Drives the attendance screen of three materias through MainActivity under Robolectric, each test
 * starting signed in against the stub server and opening a materia by its name. Expected dates
 * come from AsistenciaUiState itself, so the assertions follow the same most-recent-class-day rule
 * as the screen on whatever day the run happens. Some tests also call the app's repositories or
 * post straight to the server, to check what the UI alone can't show: a save the server rejects,
 * or a change arriving over the realtime stream.
 */
package com.selbetro.academico

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.selbetro.academico.data.model.ConnectionStatus
import com.selbetro.academico.data.model.GuardarAsistenciaRequest
import com.selbetro.academico.data.model.RealtimePayloadDto
import com.selbetro.academico.ui.asistencia.AsistenciaUiState
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Asistencia screen of each modo, from the app's start against the stub server. */
@RunWith(RobolectricTestRunner::class)
class AsistenciaTest {
    /**
     * Order 0 runs the stub rule's before() first, so the server exists and the session is stored
     * before the compose rule launches the activity.
     */
    @get:Rule(order = 0) val stub = StubServerRule(signedIn = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    // Programación I has class on Mondays and Wednesdays (seed.json).
    private val fechaProgramacion = AsistenciaUiState(diasClase = listOf(1, 3)).fechaClaseMasReciente!!

    /**
     * The first student's name showing up is what marks the Asistencia screen as loaded; a test
     * that acts earlier may find no rows.
     */
    private fun open(materia: String, primerAlumno: String) {
        compose.waitForText(materia)
        compose.onNodeWithText(materia).performClick()
        compose.waitForText(primerAlumno)
    }

    /**
     * A label can appear both as plain text and on a button; keeping only clickable nodes and
     * taking the first picks the button.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).filter(hasClickAction()).onFirst().performClick()

    @Test
    fun opensOnTheLatestClassDayAndBackReturnsToMaterias() {
        open("Programación I", "Ana Gómez")
        compose.onNodeWithText("INF-101").assertExists()
        // fechaProgramacion depends on the run date, so this checks that the screen opens on the
        // same day for any run.
        compose.onNodeWithText(fechaProgramacion).assertExists()
        compose.onNodeWithText("Timestamp Entrada / Salida (70%)").assertExists()

        // Among the icon buttons with no text or description, index 0 is back.
        compose.onAllNodes(hasClickAction() and sinTexto)[0].performClick()
        compose.waitForText("Mis materias")
    }

    @Test
    fun loadsTheReportAndTheReportButtonReloadsIt() {
        open("Programación I", "Ana Gómez")
        compose.onNodeWithText("Matriculados 3 · Presentes 0 · Ausentes 0 · Justificados 0 · Sin registrar 3 · 0%").assertExists()
        compose.onNodeWithText("Sesión: 18:00 - 20:00").assertExists()

        // The stub's holiday map is edited directly. The screen shows the holiday only after index
        // 1, the report button, makes it fetch the report again.
        stub.server.feriados[fechaProgramacion] = "Feriado de prueba"
        compose.onAllNodes(hasClickAction() and sinTexto)[1].performClick()
        compose.waitForText("Feriado: Feriado de prueba")
        compose.onAllNodesWithText("Marcar Entrada").onFirst().assertIsNotEnabled()
    }

    @Test
    fun aNonClassDayBlocksMarkingUntilForced() {
        open("Programación I", "Ana Gómez")
        // One day back from a Monday is a Sunday, and from a Wednesday a Tuesday, so the previous
        // day is never a class day.
        compose.onNodeWithContentDescription("Día anterior").performClick()
        compose.waitForText("No es día de clase (Lunes, Miércoles)")
        compose.onAllNodesWithText("Marcar Entrada").onFirst().assertIsNotEnabled()

        // The only toggleable on this screen is the switch that forces marking on a non-class day.
        compose.onNode(isToggleable()).performClick()
        compose.onAllNodesWithText("Marcar Entrada").onFirst().assertIsEnabled().performClick()
        compose.waitForText("EN CLASE")
    }

    @Test
    fun searchFiltersStudentsByNameOrCedula() {
        open("Programación I", "Ana Gómez")
        // "bru" finds Bruno by name regardless of case; "1733" then finds Carla by her cédula and
        // drops Bruno.
        compose.onNodeWithText("Buscar alumno por nombre o cédula").performTextReplacement("bru")
        compose.onNodeWithText("Bruno Torres").assertExists()
        compose.onNodeWithText("Ana Gómez").assertDoesNotExist()
        compose.onNodeWithText("Buscar alumno por nombre o cédula").performTextReplacement("1733")
        compose.onNodeWithText("Carla Ruiz").assertExists()
        compose.onNodeWithText("Bruno Torres").assertDoesNotExist()
    }

    @Test
    fun timestampEntradaSalidaAndBulkMarks() {
        open("Programación I", "Ana Gómez")
        // The first "Marcar Entrada" belongs to Ana, the first row.
        compose.onAllNodesWithText("Marcar Entrada").onFirst().performClick()
        compose.waitForText("EN CLASE")
        compose.onNodeWithText("Marcar Salida").performClick()
        // Marcar Salida only opens a confirmation; its "Registrar salida" button records the exit.
        click("Registrar salida")
        // Entrada and salida a moment apart leave the student far under 70 % of the session.
        compose.waitForText("Salida Antic.")
        compose.waitForText("Presentes 0 · Ausentes 1")

        click("Entrada a todos")
        compose.waitForText("Presentes 2 · Ausentes 1")
        click("Salida a todos")
        compose.waitForText("Presentes 0 · Ausentes 3")
    }

    @Test
    fun presenciaSimpleMarksPresentAndAbsent() {
        open("Cálculo II", "Diego Vera")
        // The first "P" is Diego's present and the second "A" marks the next row absent. That
        // leaves 1 present of 3 enrolled, shown as 33%, with one unregistered.
        compose.onAllNodesWithText("P")[0].performClick()
        compose.waitForText("Presentes 1 · Ausentes 0")
        compose.waitForText("Marcado:")
        compose.onAllNodesWithText("A")[1].performClick()
        compose.waitForText("Presentes 1 · Ausentes 1 · Justificados 0 · Sin registrar 1 · 33%")
    }

    @Test
    fun dobleLlamadaTogglesEachHour() {
        open("Física General", "Gabriela León")
        compose.onAllNodesWithText("H1")[0].performClick()
        // An exact match keeps this from matching the report line, which also contains a
        // percentage.
        compose.waitForText("50%", substring = false)
        compose.onAllNodesWithText("H2")[0].performClick()
        compose.waitForText("100%", substring = false)
        compose.onAllNodesWithText("H1")[0].performClick()
        // Waits for 100% to disappear, because a "50%" node could already match before the H1
        // toggle has been applied.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("100%").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("50%").assertExists()
    }

    @Test
    fun justifyingNeedsAMotivo() {
        open("Cálculo II", "Diego Vera")
        // The icon with this description opens the dialog; the first click("Justificar") submits
        // it with an empty motivo, which must be refused.
        compose.onAllNodesWithContentDescription("Justificar")[0].performClick()
        click("Justificar")
        compose.waitForText("Ingresa el motivo de la justificación")
        compose.onNodeWithText("Motivo").performTextReplacement("Cita médica")
        click("Justificar")
        compose.waitForText("Justif: Cita médica")
        compose.waitForText("Presentes 0 · Ausentes 0 · Justificados 1")
    }

    @Test
    fun aClosedActaRefusesChangesAndReopensOnlyWithAMotivo() {
        open("Programación I", "Ana Gómez")
        click("CERRAR")
        click("Cerrar acta")
        compose.waitForText("Acta cerrada")
        compose.onAllNodesWithText("Marcar Entrada").onFirst().assertIsNotEnabled()
        // Calls the repository directly to show that the server itself rejects a save on a closed
        // acta, not just the disabled button.
        val rechazo = runBlocking {
            stub.app.asistenciaRepository.guardarAsistencia(
                GuardarAsistenciaRequest(materiaId = "mat-prog", alumnoId = "al-1", fecha = fechaProgramacion, horaEntradaLocal = "18:00:00")
            )
        }
        assertEquals("El acta está cerrada", rechazo.exceptionOrNull()?.message)

        // After the refusal the dialog is opened again before the motivo is typed.
        click("REABRIR")
        click("Reabrir")
        compose.waitForText("El motivo es obligatorio para reabrir el acta")
        click("REABRIR")
        compose.onNodeWithText("Motivo").performTextReplacement("Corrección de asistencia")
        click("Reabrir")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Acta cerrada").fetchSemanticsNodes().isEmpty() }
        compose.onAllNodesWithText("Marcar Entrada").onFirst().assertIsEnabled()
    }

    @Test
    fun changesTheSessionHours() {
        open("Programación I", "Ana Gómez")
        compose.onNodeWithContentDescription("Editar horario").performClick()
        compose.onNodeWithText("Hora inicio").performTextReplacement("18:30")
        compose.onNodeWithText("Hora fin").performTextReplacement("21:00")
        // The toggle in the schedule dialog produces the "(salida = fin)" shown in the session
        // line.
        compose.onNode(isToggleable()).performClick()
        click("Guardar")
        compose.waitForText("Sesión: 18:30 - 21:00 (salida = fin)")
    }

    @Test
    fun anotherClientsChangeArrivesThroughTheStream() {
        open("Programación I", "Ana Gómez")
        // "En línea" means the screen's own stream is connected before the test adds its listener.
        compose.waitForText("En línea")
        val version = runBlocking { stub.app.asistenciaRepository.getRealtimeVersion().getOrThrow() }
        // A second start while the stream is open replaces it: each change still arrives once.
        val recibidos = CopyOnWriteArrayList<RealtimePayloadDto>()
        // UNDISPATCHED starts collecting before launch returns, so no event sent after startSync
        // can slip by before the listener subscribes.
        val escucha = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
            stub.app.sseClient.events.collect { recibidos.add(it) }
        }
        stub.app.asistenciaRepository.startSync()
        compose.waitUntil(10_000) { stub.app.sseClient.connectionStatus.value == ConnectionStatus.CONNECTED }

        otroCliente("""{"materiaId":"mat-prog","alumnoId":"al-2","fecha":"$fechaProgramacion","horaEntradaLocal":"18:05:00"}""")
        compose.waitForText("EN CLASE")
        compose.onNodeWithText("Entrada: 18:05").assertExists()
        // Exactly one event proves the second startSync replaced the stream instead of adding a
        // duplicate.
        assertEquals(1, recibidos.size)
        escucha.cancel()
        // The server's realtime version must have moved after the other client's change.
        assertNotEquals(version, runBlocking { stub.app.asistenciaRepository.getRealtimeVersion().getOrThrow() })
    }

    /** A change made by another client of the server: its own sign-in, then a direct call. */
    private fun otroCliente(body: String) {
        // A raw HTTP POST; readText on inputStream throws on an error status, which fails the
        // test.
        fun post(path: String, json: String, token: String? = null): String {
            val connection = URL(stub.server.url + path).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            connection.outputStream.use { it.write(json.toByteArray()) }
            return connection.inputStream.reader().readText()
        }
        val login = post("/api/auth/login", """{"email":"$EMAIL","password":"$PASSWORD"}""")
        // The token is taken from the login JSON with a regex; !! fails the test if the field is
        // missing.
        val token = Regex("\"token\":\"([^\"]+)\"").find(login)!!.groupValues[1]
        post("/api/asistencias/doble-entrada", body, token)
    }

    // The top bar's icon buttons (back, then report) carry neither text nor a description.
    private val sinTexto = SemanticsMatcher("sin texto ni descripción") {
        // Matches only nodes that have neither a Text nor a ContentDescription property.
        SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    }
}
