/*
 * Hosts the Compose navigation and turns OAuth redirects into sign-ins. The launch intent and
 * later intents both go through handleOAuthIntent, which ignores anything but an auth redirect. It
 * forwards server errors once the login screen listens. It accepts a token only when the
 * redirect's state matches the one saved in preferences, then hands token and user to the auth
 * repository and the shared OAuth flow.
 */
package com.selbetro.academico

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.rememberNavController
import com.google.gson.Gson
import com.selbetro.academico.data.model.UsuarioDto
import com.selbetro.academico.ui.navigation.AppNavigation
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleOAuthIntent(intent)
        enableEdgeToEdge()
        setContent {
            AppNavigation(rememberNavController())
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the redirect, not the one that
        // launched the activity.
        setIntent(intent)
        handleOAuthIntent(intent)
    }

    private fun handleOAuthIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        val scheme = uri.scheme ?: return
        val host = uri.host ?: return
        if ((scheme != "com.selbetro.academico" && scheme != "academico") || host != "auth") return

        val error = uri.getQueryParameter("error")
        // When detalle is present it is sent instead of the bare error value.
        val errorDetail = uri.getQueryParameter("detalle")
        if (!error.isNullOrBlank()) {
            // At a cold start the Login screen is not collecting yet: the error waits for it.
            lifecycleScope.launch {
                AcademicoApp.getInstance().oAuthLoginEvent.subscriptionCount.first { it > 0 }
                AcademicoApp.getInstance().oAuthLoginEvent.tryEmit(
                    OAuthResult.Error(message = errorDetail ?: error)
                )
            }
            return
        }
        val token = uri.getQueryParameter("token")
        val userEncoded = uri.getQueryParameter("user")
        val pendingState = AcademicoApp.getInstance().preferencesManager.getOAuthState()
        // Only the redirect of the Google sign-in started here, with its state, signs in.
        if (!token.isNullOrBlank() && pendingState != null && uri.getQueryParameter("state") == pendingState) {
            // Clearing the state makes a second redirect carrying the same state fail the check
            // above, since pendingState is then null.
            AcademicoApp.getInstance().preferencesManager.setOAuthState(null)
            val user = try {
                // A missing or unparsable user parameter falls back to a fixed placeholder user
                // instead of stopping the sign-in.
                if (!userEncoded.isNullOrBlank()) Gson().fromJson(userEncoded, UsuarioDto::class.java)
                else UsuarioDto(id = "oauth_user", email = "docente@academico.example", nombre = "Docente Cátedra", rol = "DOCENTE")
            } catch (e: Exception) {
                UsuarioDto(id = "oauth_user", email = "docente@academico.example", nombre = "Docente Cátedra", rol = "DOCENTE")
            }
            AcademicoApp.getInstance().authRepository.handleOAuthSuccess(token, user)
            // Emitted at once, without the wait for a collector that the error path has.
            AcademicoApp.getInstance().oAuthLoginEvent.tryEmit(
                OAuthResult.Success(token, user)
            )
        }
    }
}
