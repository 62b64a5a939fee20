/*
 * Holds the auth contract, the use case that registers the app, and a Boolean preference store. It
 * also holds two OkHttp hooks: one forwards HTTP log lines to the SDK logger, and one stamps every
 * request with a JSON Accept header and the platform header.
 */
package com.syvinor.shake.internal

import android.content.Context
import com.syvinor.shake.internal.domain.models.AppRegister
import com.syvinor.shake.internal.utils.Logger
import com.syvinor.shake.internal.utils.Preferences
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

internal interface AuthRepository {
    suspend fun registerApp(params: AppRegister): Boolean
    suspend fun authenticate(clientId: String, clientSecret: String): Boolean
}

/** Blocks its caller. */
internal class RegisterAppUseCase(private val authRepository: AuthRepository) : BaseUseCase<Unit, Boolean>() {
    /**
     * runBlocking holds the calling thread until the server answers, so this must not run on the
     * main thread. It also needs Shake.start to have set the bundle id first.
     */
    override fun execute(params: Unit?): Boolean = runBlocking {
        authRepository.registerApp(AppRegister(AppInfo.getBundleId(), AppInfo.getShakeInfo().platform))
    }
}

interface ValueStorage<T> {
    fun get(): T
    fun set(value: T)
    fun clear()
}

internal class BooleanStorage(private val context: Context, private val key: String) : ValueStorage<Boolean> {
    override fun get() = Preferences.getBoolean(context, key)
    override fun set(value: Boolean) = Preferences.setBoolean(context, key, value)
    override fun clear() = Preferences.remove(context, key)
}

internal class HttpLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) = Logger.debug(message)
}

/** Tells the server which client and platform is calling. */
internal class ClientInterceptor : Interceptor {
    /**
     * header() replaces any value already set under that name rather than adding a second one.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request().newBuilder()
            .header("Accept", "application/json")
            .header("X-Client-Platform", AppInfo.getShakeInfo().platform)
            .build()
    )
}
