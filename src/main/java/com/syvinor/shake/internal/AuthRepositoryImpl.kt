/*
 * Wraps two network calls, app registration and client-credentials authentication, and turns each
 * into a Boolean while recording the outcome. Registration writes the registered and archived
 * flags both to AppInfo and to the two injected ValueStorage instances, so the state in memory and
 * the stored state match. Authentication writes the access token, the local time it was obtained
 * and its lifetime into AppInfo. An exception thrown by a call, or while its response is handled,
 * yields false instead of propagating.
 */
package com.syvinor.shake.internal

import com.syvinor.shake.internal.domain.models.AppRegister
import com.syvinor.shake.internal.utils.Logger
import retrofit2.HttpException

internal class AuthRepositoryImpl(
    private val authApi: AuthApi,
    private val shakeApi: ShakeApi,
    private val registeredStorage: ValueStorage<Boolean>,
    private val archivedStorage: ValueStorage<Boolean>
) : AuthRepository {
    
    override suspend fun registerApp(params: AppRegister): Boolean {
        // If the server cannot be reached at all, this returns false before any flag is touched,
        // so the old values stay.
        val response = try {
            shakeApi.registerApp(params)
        } catch (e: Exception) {
            return false
        }
        
        // Response handling is wrapped as well, so an exception from logging or from the storage
        // writes also ends in false.
        return try {
            when {
                response.isSuccessful -> {
                    Logger.info("Registered app successfully")
                    // Success clears the archived flag as well as setting registered, so an app
                    // earlier marked archived by a 404 is un-archived in memory and in storage.
                    AppInfo.setArchived(false)
                    AppInfo.setRegistered(true)
                    archivedStorage.set(false)
                    registeredStorage.set(true)
                    true
                }
                else -> {
                    Logger.info("Registering app failed", HttpException(response))
                    
                    // A 404 marks the app as archived
                    if (response.code() == 404) {
                        AppInfo.setArchived(true)
                        AppInfo.setRegistered(true)
                        archivedStorage.set(true)
                        registeredStorage.set(true)
                    }
                    
                    // Every non-success returns false, including the 404 that sets both flags, so
                    // callers can't tell the two cases apart by the result.
                    false
                }
            }
        } catch (e: Exception) {
            false
        }
    }
    
    override suspend fun authenticate(clientId: String, clientSecret: String): Boolean {
        val response = try {
            // The grant type is fixed to client_credentials; only the id and secret vary.
            authApi.authenticate("client_credentials", clientId, clientSecret)
        } catch (e: Exception) {
            return false
        }
        
        return try {
            when {
                response.isSuccessful -> {
                    val accessToken = response.body()?.accessToken
                    // If the body or its expiresIn is null, 60 is stored.
                    val expiresIn = response.body()?.expiresIn ?: 60
                    // The time is taken locally, in epoch milliseconds, after the response
                    // arrives, and it is stored next to expiresIn.
                    val tokenTime = System.currentTimeMillis()
                    AppInfo.setAccessToken(accessToken)
                    AppInfo.setTokenTime(tokenTime)
                    AppInfo.setExpiresIn(expiresIn)
                    
                    true
                }
                else -> {
                    // A 401 gets a message about wrong credentials and where to find the right
                    // ones; any other status gets a generic message.
                    val errorMessage = if (response.code() == 401) {
                        "Wrong client id or client secret. To find the correct values visit http://dashboard.example"
                    } else {
                        "Fetching access token failed"
                    }
                    
                    Logger.error(errorMessage, HttpException(response))
                    
                    false
                }
            }
        } catch (e: Exception) {
            false
        }
    }
}
