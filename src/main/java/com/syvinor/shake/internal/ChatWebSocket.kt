/*
 * Keeps one socket.io connection open for the signed-in user. Each incoming chat message is
 * stored, then triggers a ticket refresh and a notification. NotificationReceiver closes the loop
 * by sending a notification's inline reply back as a chat message. connect() does nothing until
 * the user is known, and it replaces any socket already open.
 */
package com.syvinor.shake.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.syvinor.shake.internal.data.api.models.ApiChatMessage
import com.syvinor.shake.internal.utils.Logger
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import java.net.URI

/**
 * The live chat connection to the server's socket, at the API's URL. Operator messages are stored
 * and notified, and fetch the tickets again, as every connect after the first does.
 */
internal class ChatWebSocket(
    private val userRepository: UserRepository,
    private val ticketRepository: TicketRepository,
    private val chatNotificationUseCase: ChatNotificationUseCase,
    private val ticketFetchCounter: TicketFetchCounter,
    private val fetchTicketsUseCase: FetchTicketsUseCase,
) {
    private var socket: Socket? = null

    fun connect() {
        val userId = userRepository.getUser()?.userId ?: return
        // Closing the old socket first stops a second live connection from delivering each message
        // twice. The counter restarts so the new socket's first connect counts as a first one.
        socket?.close()
        ticketFetchCounter.resetCount()
        val options = IO.Options.builder().setQuery("token=${AppInfo.token()}&user_id=$userId").build()
        socket = IO.socket(URI.create(AppInfo.apiUrl), options).apply {
            on(Socket.EVENT_CONNECT, ticketFetchCounter)
            on("chat_message") { args -> onChatMessage(args[0] as JSONObject) }
            connect()
        }
    }

    fun onChatMessage(payload: JSONObject) {
        try {
            // A missing field or a wrong type throws here and lands in the catch, so a bad payload
            // is neither stored nor shown.
            val m = payload.getJSONObject("message")
            val message = ApiChatMessage(
                m.getString("id"), m.getString("ticket_id"), m.getString("sender_id"),
                m.getString("message"), m.getLong("timestamp"),
            )
            ticketRepository.saveIncoming(message)
            // The server's list marks the ticket unread and brings in one not fetched yet.
            fetchTicketsUseCase.execute()
            chatNotificationUseCase.execute(
                ChatNotificationUseCase.Params(
                    ChatNotificationEvent(message.ticketId, payload.optString("ticket_title"), message.message)
                )
            )
        } catch (e: Exception) {
            Logger.error("Bad chat message from the socket.", e)
        }
    }
}

/** Sends a chat notification's inline reply to its ticket. */
internal class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val ticketId = intent.getStringExtra("ticket_id") ?: return
        val reply = RemoteInput.getResultsFromIntent(intent)?.getCharSequence("key_text_reply")?.toString()
        if (reply.isNullOrBlank()) return
        // If the use case is absent, the reply is dropped but the notification is still cancelled.
        // The cancel uses the tag and ticket-id hash that the notification must have been posted
        // under.
        ServiceLocator.sendChatMessageUseCase()?.execute(SendChatMessageUseCase.Params(ticketId, reply))
        NotificationManagerCompat.from(context).cancel("chatNotification", ticketId.hashCode())
    }
}
