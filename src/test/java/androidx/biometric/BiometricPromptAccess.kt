/*
 * The androidx.biometric package is what lets this test code reach BiometricViewModel and its
 * clientCallback. ViewModelProvider returns the activity-scoped BiometricViewModel. Its callback
 * then receives a biometric-type success with a null crypto object, so this must run while a
 * prompt is open.
 */
package androidx.biometric

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * The fingerprint sensor is a device: tests play its part by handing the open prompt's callback a
 * success, as the sensor would (the callback is package-private inside androidx.biometric).
 */
fun succeedBiometricPrompt(activity: FragmentActivity) {
    val viewModel = ViewModelProvider(activity)[BiometricViewModel::class.java]
    viewModel.clientCallback.onAuthenticationSucceeded(
        BiometricPrompt.AuthenticationResult(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
    )
}
