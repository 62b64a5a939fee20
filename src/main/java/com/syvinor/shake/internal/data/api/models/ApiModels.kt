/*
 * Gson models of the server API's request and response bodies. @SerializedName maps snake_case
 * JSON keys onto the Kotlin names, and @Expose marks each field for a Gson built to require it.
 * The nullable fields are the ones the reading code treats as optional, such as a ticket's
 * messages and participants and the branding's colour and slogan.
 */
package com.syvinor.shake.internal.data.api.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal class RegisterUserRequest(
    @Expose @SerializedName("end_user_id") val endUserId: String,
    @Expose val metadata: Map<String, String>,
    @Expose @SerializedName("bundle_id") val bundleId: String,
    @Expose val os: String,
    @Expose val platform: String,
)

/** An update sends the same fields as the registration. */
internal typealias UpdateUserRequest = RegisterUserRequest

internal class ApiUser(
    @Expose val id: String?,
    @Expose @SerializedName("end_user_id") val endUserId: String?,
    @Expose val metadata: Map<String, String>?,
)

/**
 * message defaults to empty, so the same body serves as a read receipt that carries only the
 * sender.
 */
internal class SendMessageRequest(
    @Expose @SerializedName("sender_id") val senderId: String,
    @Expose val message: String = "",
)

/**
 * timestamp is copied unchanged into the local message row.
 */
internal class ApiChatMessage(
    @Expose val id: String,
    @Expose @SerializedName("ticket_id") val ticketId: String,
    @Expose @SerializedName("sender_id") val senderId: String,
    @Expose val message: String,
    @Expose val timestamp: Long,
)

internal class ApiParticipant(@Expose val id: String, @Expose val role: String)

internal class ApiTicket(
    @Expose val id: String,
    @Expose val title: String,
    @Expose val unread: Boolean,
    @Expose val messages: List<ApiChatMessage>?,
    @Expose val participants: List<ApiParticipant>?,
)

internal class ApiBranding(@Expose val color: String?, @Expose val slogan: String?)
