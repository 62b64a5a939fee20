/*
 * Holds the ticket id, title and message of one chat notification.
 */
package com.syvinor.shake.internal

internal data class ChatNotificationEvent(
    val ticketId: String,
    val title: String,
    val message: String,
)
