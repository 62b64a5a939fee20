/*
 * Declares the Retrofit interfaces the SDK uses. AuthApi trades the client id and secret for a
 * token at the OAuth2 token endpoint. ShakeApi covers app registration, the user, tickets,
 * branding, chat messages and report upload. Calls that return Response<...> hand non-2xx answers
 * back as values for the caller to check, while calls that return a bare body make Retrofit throw
 * on a non-2xx status.
 */
package com.syvinor.shake.internal

import com.syvinor.shake.internal.data.api.models.ApiBranding
import com.syvinor.shake.internal.data.api.models.ApiChatMessage
import com.syvinor.shake.internal.data.api.models.ApiTicket
import com.syvinor.shake.internal.data.api.models.ApiUser
import com.syvinor.shake.internal.data.api.models.RegisterUserRequest
import com.syvinor.shake.internal.data.api.models.SendMessageRequest
import com.syvinor.shake.internal.data.api.models.UpdateUserRequest
import com.syvinor.shake.internal.domain.models.AppRegister
import com.syvinor.shake.internal.domain.models.Auth
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path

internal interface AuthApi {
    @FormUrlEncoded
    @POST("auth/oauth2/token")
    suspend fun authenticate(
        @Field("grant_type") grantType: String,
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
    ): Response<Auth>
}

/** The feedback server's API; every call carries the bearer token through AuthInterceptor. */
internal interface ShakeApi {
    @POST("api/apps")
    suspend fun registerApp(@Body appRegister: AppRegister): Response<Unit>

    @POST("api/users")
    suspend fun registerUser(@Body request: RegisterUserRequest): ApiUser

    @PUT("api/users/{userId}")
    suspend fun updateUser(@Path("userId") userId: String?, @Body request: UpdateUserRequest): Response<ApiUser>

    @GET("api/users/{userId}/tickets")
    suspend fun getTickets(@Path("userId") userId: String): List<ApiTicket>

    @GET("api/branding")
    suspend fun getBranding(): ApiBranding

    @POST("api/tickets/{ticketId}/messages")
    suspend fun sendMessage(@Path("ticketId") ticketId: String, @Body request: SendMessageRequest): ApiChatMessage

    @POST("api/tickets/{ticketId}/read")
    suspend fun markRead(@Path("ticketId") ticketId: String, @Body request: SendMessageRequest): Response<Unit>

    /**
     * Each PartMap entry becomes a named text part, and each file arrives as a ready-built part.
     * JvmSuppressWildcards keeps the map's value type as RequestBody, which Retrofit needs to pick
     * a converter.
     */
    @Multipart
    @POST("api/reports")
    suspend fun sendReport(
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part files: List<MultipartBody.Part>,
    ): Response<Unit>
}
