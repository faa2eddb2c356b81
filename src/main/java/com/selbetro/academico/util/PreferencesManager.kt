/*
 * Stores the session token, user data, server address and sign-in settings as string and boolean
 * entries in one private SharedPreferences file. Every getter reads the file again instead of
 * caching. Writes use apply(), so a later read on the same preferences sees the new value at once
 * while the disk write finishes in the background. Whether the user is signed in follows from the
 * token alone.
 */
package com.selbetro.academico.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Session and settings kept in SharedPreferences. clearSession ends the session only: the e-mail,
 * the saved password and the biometric flag stay for the next biometric sign-in.
 */
class PreferencesManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("academico_prefs", Context.MODE_PRIVATE)

    val authToken: String?
        get() = prefs.getString(KEY_AUTH_TOKEN, null)

    fun setAuthToken(token: String) = prefs.edit().putString(KEY_AUTH_TOKEN, token).apply()

    /**
     * A blank token counts as signed out, the same as a missing one.
     */
    fun isLoggedIn(): Boolean = !authToken.isNullOrBlank()

    /**
     * DEFAULT_SERVER_URL is returned only while no URL has ever been stored; otherwise the stored
     * string comes back exactly as it was saved.
     */
    fun getServerUrl(): String = prefs.getString(KEY_SERVER_URL, null) ?: DEFAULT_SERVER_URL
    fun setServerUrl(url: String) = prefs.edit().putString(KEY_SERVER_URL, url).apply()

    fun getUserEmail(): String? = prefs.getString(KEY_USER_EMAIL, null)
    fun setUserEmail(email: String) = prefs.edit().putString(KEY_USER_EMAIL, email).apply()

    fun getUserName(): String? = prefs.getString(KEY_USER_NAME, null)
    fun setUserName(name: String) = prefs.edit().putString(KEY_USER_NAME, name).apply()

    fun getUserRole(): String? = prefs.getString(KEY_USER_ROLE, null)
    fun setUserRole(role: String) = prefs.edit().putString(KEY_USER_ROLE, role).apply()

    fun isBiometricEnabled(): Boolean = prefs.getBoolean(KEY_BIOMETRIC, false)
    fun setBiometricEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_BIOMETRIC, enabled).apply()

    fun getSavedPassword(): String? = prefs.getString(KEY_SAVED_PASSWORD, null)
    fun setSavedPassword(password: String) = prefs.edit().putString(KEY_SAVED_PASSWORD, password).apply()

    /** The state of the Google sign-in started here; null clears it. */
    fun getOAuthState(): String? = prefs.getString(KEY_OAUTH_STATE, null)
    /**
     * Passing null to putString removes the key, so clearing the state needs no separate method.
     */
    fun setOAuthState(state: String?) = prefs.edit().putString(KEY_OAUTH_STATE, state).apply()

    /**
     * Removing the token is what turns isLoggedIn false. The server URL and the OAuth state also
     * survive this call.
     */
    fun clearSession() {
        prefs.edit()
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_USER_NAME)
            .remove(KEY_USER_ROLE)
            .apply()
    }

    /**
     * These strings are the names already written on devices, so renaming one leaves the old value
     * unread.
     */
    private companion object {
        const val DEFAULT_SERVER_URL = "https://servidor.example"
        const val KEY_AUTH_TOKEN = "auth_token"
        const val KEY_SERVER_URL = "server_url"
        const val KEY_USER_EMAIL = "user_email"
        const val KEY_USER_NAME = "user_name"
        const val KEY_USER_ROLE = "user_role"
        const val KEY_BIOMETRIC = "biometric_enabled"
        const val KEY_SAVED_PASSWORD = "saved_password"
        const val KEY_OAUTH_STATE = "oauth_state"
    }
}
