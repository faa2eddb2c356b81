/*
 * Launches MainActivity already signed in and checks the text that MateriasScreen and its cards
 * build, then checks that sign-out returns to the login form and leaves no session. The second
 * test starts against an unreachable server, then points the preferences at the stub and taps
 * Reintentar. This shows that the retry reaches the server now stored, and that the error row
 * disappears once materias load.
 */
package com.selbetro.academico

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The teacher's materias with name and role, the error with retry, and sign-out. */
@RunWith(RobolectricTestRunner::class)
class MateriasTest {
    @get:Rule(order = 0) val stub = StubServerRule(signedIn = true)
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun listsMateriasWithTheirRoleAndSignsOut() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Cálculo II")
            compose.onNodeWithText("María Pérez · DOCENTE").assertExists()
            compose.onNodeWithText("INF-101 · Sección A").assertExists()
            compose.onNodeWithText("Doble Llamada (H1 / H2)").assertExists()
            compose.onNodeWithText("18:00 - 20:00 · Lunes, Miércoles").assertExists()

            compose.onNodeWithContentDescription("Cerrar sesión").performClick()
            compose.onNodeWithText("Ingresar").assertExists()
            // Sign-out must clear the session itself, not only change the screen.
            assertFalse(stub.app.authRepository.isLoggedIn())
        }
    }

    @Test
    fun showsTheErrorWhileTheServerIsDownAndRetryLoads() {
        // Set before the launch, so the first load fails and the error row appears.
        stub.app.preferencesManager.setServerUrl("http://127.0.0.1:9")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Reintentar")
            stub.app.preferencesManager.setServerUrl(stub.server.url)
            compose.onNodeWithText("Reintentar").performClick()
            compose.waitForText("Programación I")
            compose.onNodeWithText("Reintentar").assertDoesNotExist()
        }
    }
}
