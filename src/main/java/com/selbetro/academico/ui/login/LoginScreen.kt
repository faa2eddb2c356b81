/*
 * Lets a user sign in three ways: email and password, fingerprint with saved credentials, or
 * Google through the browser. The fields and flags live in LoginViewModel's state, and every edit
 * or button goes back to it. The screen watches for success instead of getting it back from a
 * call: when isSuccess turns true, it calls onLoginSuccess. Google results arrive later through
 * the app-wide oAuthLoginEvent flow, which this screen collects while it is shown.
 */
package com.selbetro.academico.ui.login

import android.content.Intent
import android.net.Uri
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.selbetro.academico.AcademicoApp
import com.selbetro.academico.OAuthResult
import com.selbetro.academico.R
import com.selbetro.academico.ui.theme.accentBlue
import com.selbetro.academico.ui.theme.accentGold
import com.selbetro.academico.ui.theme.accentRose
import com.selbetro.academico.ui.theme.navySurface
import com.selbetro.academico.ui.theme.textPrimary
import com.selbetro.academico.ui.theme.textSecondary
import java.util.UUID

/**
 * Draws the form from the view model state and calls onLoginSuccess once a login succeeds; it
 * keeps no state of its own beyond the context.
 */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    onLoginSuccess: () -> Unit
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // Keyed on isSuccess, so the effect reruns only when the flag changes and navigates once for
    // each change to true, not on every recomposition.
    LaunchedEffect(state.isSuccess) {
        if (state.isSuccess) onLoginSuccess()
    }
    // Google sign-in comes back through MainActivity's deep link as an OAuthResult.
    LaunchedEffect(Unit) {
        // The collector runs while the screen stays in composition and hands each result to the
        // view model: a success with its token and user, an error with its message.
        AcademicoApp.getInstance().oAuthLoginEvent.collect { result ->
            when (result) {
                is OAuthResult.Success -> viewModel.onGoogleAuthSuccess(result.token, result.usuario)
                is OAuthResult.Error -> viewModel.onGoogleAuthError(result.message)
            }
        }
    }

    // One color set shared by the three text fields.
    val campoColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
        focusedLabelColor = accentBlue, unfocusedLabelColor = textSecondary
    )

    Surface(color = navySurface, modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(stringResource(R.string.login_title), color = accentGold, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.login_subtitle), color = textSecondary, fontSize = 14.sp)

            OutlinedTextField(
                value = state.email,
                onValueChange = viewModel::onEmailChanged,
                label = { Text(stringResource(R.string.email_hint)) },
                singleLine = true,
                colors = campoColors,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = state.password,
                onValueChange = viewModel::onPasswordChanged,
                label = { Text(stringResource(R.string.password_hint)) },
                singleLine = true,
                colors = campoColors,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth()
            )
            // The server URL typed here is also the base of the Google sign-in address built
            // below.
            OutlinedTextField(
                value = state.serverUrl,
                onValueChange = viewModel::onServerUrlChanged,
                label = { Text(stringResource(R.string.environment_label)) },
                singleLine = true,
                colors = campoColors,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.fillMaxWidth()
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Stores the checkbox choice in the view model.
                Checkbox(checked = state.rememberCredentials, onCheckedChange = viewModel::onRememberCredentialsChanged)
                Text("Recordar credenciales", color = textSecondary, fontSize = 13.sp)
            }

            // Shows any error from the view model above the buttons.
            state.error?.let { Text(it, color = accentRose, fontSize = 13.sp) }

            if (state.isLoading) {
                CircularProgressIndicator(color = accentGold, modifier = Modifier.align(Alignment.CenterHorizontally))
            }
            // Every sign-in button is disabled while isLoading is set, so a second attempt cannot
            // start in the middle of a login.
            Button(
                onClick = viewModel::login,
                enabled = !state.isLoading,
                colors = ButtonDefaults.buttonColors(containerColor = accentGold, contentColor = Color.Black),
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.login_button), fontWeight = FontWeight.Bold) }

            // The fingerprint button appears only when canUseBiometrics is set. If the context is
            // not a FragmentActivity, the tap does nothing, because BiometricPrompt needs one.
            if (state.canUseBiometrics) {
                OutlinedButton(
                    onClick = {
                        (context as? FragmentActivity)?.let { showBiometricPrompt(it, viewModel::loginWithBiometrics) }
                    },
                    enabled = !state.isLoading,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Ingresar con huella", color = textPrimary) }
            }

            // Sets loading before leaving the app, because the result comes back later through
            // oAuthLoginEvent rather than from this click.
            OutlinedButton(
                onClick = {
                    viewModel.setGoogleLoading(true)
                    // The server hands this state back in its redirect; MainActivity accepts no other.
                    val oAuthState = UUID.randomUUID().toString()
                    AcademicoApp.getInstance().preferencesManager.setOAuthState(oAuthState)
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${state.serverUrl}/api/auth/google?state=$oAuthState")))
                },
                enabled = !state.isLoading,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Ingresar con Google", color = accentBlue) }
        }
    }
}

/** The fingerprint sensor is the device's: the prompt's success signs in with the saved credentials. */
private fun showBiometricPrompt(activity: FragmentActivity, onSuccess: () -> Unit) {
    // Callbacks run on the main executor. Only success is overridden, so an error, a cancel or an
    // unrecognised finger leaves the screen as it was.
    val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
        }
    )
    // The builder needs the negative button text because no device credential is allowed as a
    // fallback; Cancel only closes the prompt.
    prompt.authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("Ingreso biométrico")
            .setSubtitle("Confirma tu huella para ingresar")
            .setNegativeButtonText("Cancelar")
            .build()
    )
}
