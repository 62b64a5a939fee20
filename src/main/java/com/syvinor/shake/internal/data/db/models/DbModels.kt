/*
 * Rows of the SDK's local store, as the repositories write and read them.
 */
package com.syvinor.shake.internal.data.db.models

/**
 * A user without userId is not registered with the server yet; UserMapper maps such a row to no
 * user.
 */
internal class DbUser(
    var userId: String? = null,
    var endUserId: String = "",
    var metadata: Map<String, String> = HashMap(),
    var synced: Boolean = false,
)

internal class DbTicket(val id: String, val title: String, val unread: Boolean)

/**
 * status holds SqliteDatabase's STATUS_SENDING, STATUS_SENT or STATUS_ERROR.
 */
internal class DbChatMessage(
    val id: String,
    val ticketId: String,
    val senderId: String,
    val message: String,
    val timestamp: Long,
    val status: Int,
)

internal class DbChatParticipant(val id: String, val role: String)

internal class DbBranding(val color: String?, val slogan: String)
