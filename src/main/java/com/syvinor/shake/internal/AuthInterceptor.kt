package com.syvinor.shake.internal

import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal class AuthInterceptor(private val sessionManager: () -> AuthenticateUseCase?): Interceptor {

    private fun Interceptor.Chain.buildAuthRequest(): Request =
        this.request().newBuilder()
            .header("Authorization", "Bearer ${AppInfo.token()}")
            .build()

    /**
     * Retries at most once. After a 401 the session is re-authenticated and the second response is
     * returned whatever its code.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.buildAuthRequest())

        return if (response.isSuccessful || response.code != 401) {
            response
        } else {
            // The first response is closed before proceeding again so its connection is released.
            response.close()
            // With a null sessionManager the retry goes out with the same token. An authentication
            // that runs on IO is waited for, so the retry carries the new token.
            sessionManager()?.execute(null)?.let { runBlocking { it.join() } }
            chain.proceed(chain.buildAuthRequest())
        }
    }
}
