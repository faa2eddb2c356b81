/*
 * Shared test support: fixed credentials, a JUnit rule that starts the stub server and points the
 * app at it, and Compose helpers for waiting and signing in. Tests give the rule order 0, so
 * before() finishes before any activity starts.
 */
package com.selbetro.academico

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.selbetro.academico.stub.AcademicoStubServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

const val EMAIL = "docente@academico.example"
const val PASSWORD = "clave123"

/**
 * Starts the stub academic server before the app's activity and points the app's server setting
 * at it; with [signedIn] the app's own AuthRepository signs in first, so the app starts with a session.
 */
class StubServerRule(private val signedIn: Boolean = false) : ExternalResource() {
    lateinit var server: AcademicoStubServer
    /**
     * Looked up on every access instead of being stored in a field.
     */
    val app: AcademicoApp get() = AcademicoApp.getInstance()

    override fun before() {
        server = AcademicoStubServer().start()
        app.preferencesManager.setServerUrl(server.url)
        // getOrThrow makes before() fail if the stub rejects the credentials, instead of letting
        // the tests start signed out.
        if (signedIn) runBlocking { app.authRepository.login(EMAIL, PASSWORD).getOrThrow() }
    }

    /**
     * Only stops the server; the stored server URL and session are left as they are.
     */
    override fun after() = server.stop()
}

/**
 * Polls for up to 10 000 ms until at least one node shows the text. By default a partial match
 * counts; passing substring = false asks for the whole text.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = true) = waitUntil(10_000) {
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
}

/**
 * The fields are found by their labels, and replacing the text means earlier input never piles up
 * between attempts.
 */
fun ComposeTestRule.signInThroughLogin(email: String = EMAIL, password: String = PASSWORD) {
    onNodeWithText("Correo institucional").performTextReplacement(email)
    onNodeWithText("Contraseña").performTextReplacement(password)
    onNodeWithText("Ingresar").performClick()
}
