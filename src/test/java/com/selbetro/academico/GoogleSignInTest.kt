/*
 * Follows the Google sign-in round trip without a browser. The test reads the ACTION_VIEW intent
 * the button starts, feeds deep links back through the controller's newIntent, and finally fetches
 * the server's redirect itself to get the real callback link. It checks an error link, then a link
 * without the matching state, then the genuine one. Only the last lands on Materias with the
 * user's name saved.
 */
package com.selbetro.academico

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Google button opens the server's sign-in in the browser, whose redirect comes back to
 * MainActivity as a deep link. The activity is driven by Robolectric's controller: the browser's
 * activity never starts here, which ActivityScenario would wait for when it closes.
 */
@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun googleSignInOpensTheServerAndItsDeepLinkLandsOnMaterias() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Ingresar con Google").performClick()
        // Robolectric records the intent instead of starting the browser, and nextStartedActivity
        // hands it back.
        val opened = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Only the part before the query is compared.
        assertEquals("${stub.server.url}/api/auth/google", opened.data.toString().substringBefore("?"))

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("academico://auth?error=access_denied&detalle=Cuenta%20no%20autorizada")))
        compose.waitForText("Cuenta no autorizada")

        // A link without the state of the sign-in started here signs nobody in.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("academico://auth?token=ajeno")))
        // A token that was never stored shows that the foreign link was ignored.
        assertNull(stub.app.preferencesManager.authToken)

        // The browser follows the server's redirect back into the app.
        val connection = URL(opened.data.toString()).openConnection() as HttpURLConnection
        // Redirects are turned off, so the 302's Location header, which is the app's deep link,
        // can be read directly.
        connection.instanceFollowRedirects = false
        assertEquals(302, connection.responseCode)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location"))))
        compose.waitForText("Programación I")
        assertEquals("María Pérez", stub.app.preferencesManager.getUserName())
        // The controller is not owned by a rule, so the activity is torn down by hand.
        controller.pause().stop().destroy()
    }
}
