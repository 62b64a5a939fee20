/*
 * Models shared across the SDK: auth and app-registration bodies read and written by Gson, the
 * ticket and chat types the UI shows, an attachment with its marking data, and the report with its
 * activity history.
 */
package com.syvinor.shake.internal.domain.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.UUID

internal class Auth(
    @Expose @SerializedName("access_token") val accessToken: String?,
    @Expose @SerializedName("expires_in") val expiresIn: Int?,
)

internal class AppRegister(
    @Expose @SerializedName("bundle_id") val bundleId: String,
    @Expose val platform: String,
    @Expose val os: String = "Android",
)

internal data class User(val userId: String?, val endUserId: String)

internal data class Ticket(val id: String, val title: CharSequence, val unread: Boolean = false)

internal data class ChatMessage(
    val id: String,
    val ticketId: String,
    val senderId: String,
    val message: String,
    val timestamp: Long,
    val isError: Boolean = false,
)

internal data class ChatParticipant(val id: String, val role: String)

/** color is a "#RRGGBB" string, or null for the SDK's own colour. */
internal data class Branding(val color: String?, val slogan: String)

/** One stroke of the marking screen: x,y pairs in view coordinates. */
internal data class Drawing(val points: List<Float>, val color: Int, val strokeWidth: Float)

internal data class Blur(val left: Float, val top: Float, val right: Float, val bottom: Float)

/**
 * The id defaults to a fresh random UUID for each instance, so two attachments made from the same
 * file still differ; editingFile, blurs and drawings can be reassigned, unlike originalFile.
 */
internal data class Attachment(
    val id: String = UUID.randomUUID().toString(),
    val fileName: String,
    val fileExt: String,
    val originalFile: String?,
    var editingFile: String?,
    val mimeType: String?,
    val isVideo: Boolean = false,
    val isImage: Boolean = false,
    val isOther: Boolean = false,
    var blurs: List<Blur> = emptyList(),
    var drawings: List<Drawing> = emptyList(),
)

/** One recorded event of the activity history; type is its ActivityHistoryAdapter view type. */
internal data class ActivityEvent(val type: Int, val text: String, val timestamp: Long = System.currentTimeMillis())

internal class ShakeReport(
    var isUserReported: Boolean = false,
    var isCrashReport: Boolean = false,
) {
    // Each report gets a new random id when it is constructed.
    val id: String = UUID.randomUUID().toString()
    var description: String = ""
    val activityHistory = ArrayList<ActivityEvent>()
}
