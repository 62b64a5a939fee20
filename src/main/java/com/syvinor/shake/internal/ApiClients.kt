/*
 * Builds the two Retrofit clients the SDK talks to its API with, both on AppInfo.apiUrl and one
 * shared Gson converter. That converter reads and writes only fields marked with Expose, and it
 * sends types through NullableAdapterFactory. baseOkHttpClient carries 60-second connect, read and
 * write timeouts, the logging interceptor and ClientInterceptor, and authApi uses it as is.
 * okHttpClient is derived from it with newBuilder, so it keeps those settings and interceptors and
 * adds AuthInterceptor after them; shakeApi goes through it.
 */
package com.syvinor.shake.internal

import com.google.gson.GsonBuilder
import com.syvinor.shake.internal.helpers.NullableAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

internal object ApiClients {
    /**
     * Level NONE makes this interceptor log nothing until the level is raised.
     */
    private val loggingInterceptor = HttpLoggingInterceptor(HttpLogger()).apply { level = HttpLoggingInterceptor.Level.NONE }

    private val gsonConverterFactory =
        GsonConverterFactory.create(
            GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(NullableAdapterFactory())
                .setPrettyPrinting()
                .create(),
        )

    private val baseOkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(60L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .writeTimeout(60L, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .addInterceptor(ClientInterceptor())
            .build()

    private val baseRetrofit =
        Retrofit.Builder()
            .baseUrl(AppInfo.apiUrl)
            .addConverterFactory(gsonConverterFactory)
            .client(baseOkHttpClient)
            .build()

    val authApi: AuthApi = baseRetrofit.create(AuthApi::class.java)

    /**
     * Looked up when a request needs it: ServiceLocator builds the use case from these clients, so
     * it can't exist yet while they are made. authApi's requests never pass through AuthInterceptor.
     */
    private val authenticateUseCase = { ServiceLocator.authenticateUseCase() }

    /**
     * newBuilder keeps the base client's timeouts, connection pool and interceptors, so
     * AuthInterceptor runs after ClientInterceptor on each shakeApi call.
     */
    private val okHttpClient =
        baseOkHttpClient
            .newBuilder()
            .addInterceptor(
                AuthInterceptor(authenticateUseCase),
            )
            .build()

    private val retrofit =
        Retrofit.Builder()
            .baseUrl(AppInfo.apiUrl)
            .addConverterFactory(gsonConverterFactory)
            .client(okHttpClient)
            .build()
    val shakeApi: ShakeApi = retrofit.create(ShakeApi::class.java)
}
