/*
 * Launches MainActivity twice in one test: first with no session, expecting the login form, then
 * after a sign-in through AuthRepository, expecting Materias and its list. Each launch is closed
 * by use, so the second one starts a fresh activity that reads the new session.
 */
package com.selbetro.academico

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The host starts AcademicoApp and MainActivity (the manifest's launcher) on the right screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun withoutSessionTheLoginScreenShows_withSessionMateriasShowsFirst() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Ingresar").assertExists()
            compose.onNodeWithText("Correo institucional").assertExists()
        }
        // Signing in outside the UI stores the session for the next launch; getOrThrow fails the
        // test if the stub refuses.
        runBlocking { stub.app.authRepository.login(EMAIL, PASSWORD).getOrThrow() }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Mis materias").assertExists()
            compose.waitForText("Programación I")
        }
    }
}
