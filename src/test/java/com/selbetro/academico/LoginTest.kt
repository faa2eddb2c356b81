/*
 * Exercises the login screen through MainActivity with no stored session. Each test fills the form
 * through signInThroughLogin and checks the result on screen and in PreferencesManager. The server
 * test shows that the typed address is saved, trailing slash removed, and used by the next call.
 * The biometric test only works after a password sign-in has saved the password and turned
 * biometrics on.
 */
package com.selbetro.academico

import androidx.biometric.succeedBiometricPrompt
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in by password, the server field and biometrics, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun signInRefusesEmptyAndWrongPassword_thenRemembersAndLandsOnMaterias() {
        // The empty password is refused before any call, so the message is asserted right away
        // without waiting.
        compose.signInThroughLogin(password = "")
        compose.onNodeWithText("Por favor ingresa tu correo institucional y contraseña").assertExists()

        compose.signInThroughLogin(password = "incorrecta")
        compose.waitForText("Credenciales inválidas. Verifica tu correo institucional y contraseña.")

        compose.signInThroughLogin()
        compose.waitForText("Física General")
        compose.onNodeWithText("Mis materias").assertExists()
        // A successful password sign-in stores the password and enables biometrics, and that is
        // what later allows sign-in by fingerprint.
        assertEquals(PASSWORD, stub.app.preferencesManager.getSavedPassword())
        assertTrue(stub.app.preferencesManager.isBiometricEnabled())
    }

    @Test
    fun theServerFieldIsTheUrlEveryCallUses() {
        // Port 9 on loopback has nothing listening, so the sign-in fails with a connection error.
        compose.onNodeWithText("Servidor").performTextReplacement("http://127.0.0.1:9")
        compose.signInThroughLogin()
        compose.waitUntil(10_000) { stub.app.preferencesManager.getServerUrl() == "http://127.0.0.1:9" }
        compose.waitForText("No se pudo conectar")

        compose.onNodeWithText("Servidor").performTextReplacement(stub.server.url + "/")
        // Checked right away: saving the field strips the trailing slash, so the stored URL equals
        // the server's base.
        assertEquals(stub.server.url, stub.app.preferencesManager.getServerUrl())
        compose.signInThroughLogin()
        compose.waitForText("Programación I")
    }

    @Test
    fun biometricSignInAfterSignOutUsesTheSavedCredentials() {
        // Before any password sign-in there is nothing saved, so no fingerprint button appears.
        compose.onNodeWithText("Ingresar con huella").assertDoesNotExist()
        compose.signInThroughLogin()
        compose.waitForText("Programación I")
        compose.onNodeWithContentDescription("Cerrar sesión").performClick()

        compose.onNodeWithText("Ingresar con huella").performClick()
        // runOnIdle lets the prompt finish showing before the success is handed to its callback.
        compose.runOnIdle { succeedBiometricPrompt(compose.activity) }
        compose.waitForText("Programación I")
    }
}
