/*
 * Builds the one OkHttpClient the app shares and an AcademicoApi on top of it. The auth
 * interceptor reads the token from preferences on every request. The api getter reads the server
 * URL on every access, so a change to either applies to the next call without rebuilding anything.
 */
package com.selbetro.academico.data.api

import com.selbetro.academico.util.PreferencesManager
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Provee instancia configurada de Retrofit + OkHttpClient */
class RetrofitProvider(private val preferencesManager: PreferencesManager) {

    // BASIC keeps credentials and tokens in request/response bodies out of the log
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    private val authInterceptor = Interceptor { chain ->
        val original = chain.request()
        val builder = original.newBuilder()
        // With no stored token the request goes out without Authorization; header() replaces any
        // existing value rather than adding a second.
        preferencesManager.authToken?.let {
            builder.header("Authorization", "Bearer $it")
        }
        builder.header("Accept", "application/json")
        builder.header("User-Agent", "SistemaAcademicoAndroid/1.0")
        chain.proceed(builder.build())
    }

    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .addInterceptor(authInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Builds a new Retrofit instance on each access; a caller that keeps the result keeps the URL
     * that was set at that time.
     */
    val api: AcademicoApi get() {
        val baseUrl = preferencesManager.getServerUrl()
            .let { if (!it.endsWith("/")) "$it/" else it }

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AcademicoApi::class.java)
    }
}
