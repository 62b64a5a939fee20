/*
 * Syncs support tickets between the server API and the local SQLite store, and exposes that store
 * as flows of domain models. fetchTickets pulls tickets, with their messages and participants,
 * plus the branding, and writes them in. The get methods wrap database flows that re-query on each
 * database.changes emission, map Db rows to domain types and run upstream on Dispatchers.IO. An
 * outgoing message is first written as STATUS_SENDING under a "local-" id, then send either
 * replaces that row with the server's copy as STATUS_SENT or rewrites it as STATUS_ERROR. The
 * write methods need a stored user id and otherwise return without doing anything.
 */
package com.syvinor.shake.internal

import com.syvinor.shake.internal.SqliteDatabase.Companion.STATUS_ERROR
import com.syvinor.shake.internal.SqliteDatabase.Companion.STATUS_SENDING
import com.syvinor.shake.internal.SqliteDatabase.Companion.STATUS_SENT
import com.syvinor.shake.internal.data.api.models.ApiChatMessage
import com.syvinor.shake.internal.data.api.models.SendMessageRequest
import com.syvinor.shake.internal.data.db.models.DbBranding
import com.syvinor.shake.internal.data.db.models.DbChatMessage
import com.syvinor.shake.internal.data.db.models.DbChatParticipant
import com.syvinor.shake.internal.data.db.models.DbTicket
import com.syvinor.shake.internal.domain.models.Branding
import com.syvinor.shake.internal.domain.models.ChatMessage
import com.syvinor.shake.internal.domain.models.ChatParticipant
import com.syvinor.shake.internal.domain.models.Ticket
import com.syvinor.shake.internal.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import java.util.UUID

/** Tickets, their chat and the branding: fetched from the server, kept in SQLite, observed from there. */
internal class TicketRepository(
    private val database: SqliteDatabase,
    private val api: ShakeApi,
    private val userRepository: UserRepository,
) {
    /**
     * Any exception from either API call reaches the caller; tickets are saved before the branding
     * is requested, so a branding failure leaves the new tickets already written.
     */
    suspend fun fetchTickets(userId: String) {
        val tickets = api.getTickets(userId)
        // Messages and participants of all tickets go into single flat lists; a ticket whose
        // messages or participants are null adds nothing, and every server message is stored as
        // sent.
        database.saveTickets(
            tickets.map { DbTicket(it.id, it.title, it.unread) },
            tickets.flatMap { it.messages.orEmpty() }.map { it.toDb(STATUS_SENT) },
            tickets.flatMap { it.participants.orEmpty() }.map { DbChatParticipant(it.id, it.role) },
        )
        // A null slogan is stored as an empty string because DbBranding.slogan is not nullable; a
        // null color stays null.
        api.getBranding().let { database.saveBranding(DbBranding(it.color, it.slogan.orEmpty())) }
    }

    /**
     * Being initialized means only that the user is registered; the ticket store is not checked.
     */
    suspend fun isInitialized(): Boolean = userRepository.isRegistered()

    /**
     * flowOn moves the query and the mapping onto IO, while collection stays on the collector's
     * dispatcher.
     */
    fun getTickets(): Flow<List<Ticket>> =
        database.TicketsFlow(database.changes).map { it.map(::ticket) }.flowOn(Dispatchers.IO)

    /**
     * filterNotNull keeps the flow silent while the ticket is not stored, instead of emitting
     * null.
     */
    fun getTicket(ticketId: String): Flow<Ticket> =
        database.TicketFlow(database.changes, ticketId).filterNotNull().map(::ticket).flowOn(Dispatchers.IO)

    fun getChatMessages(ticketId: String): Flow<List<ChatMessage>> =
        database.TicketChatMessagesFlow(database.changes, ticketId).map { it.map(::message) }.flowOn(Dispatchers.IO)

    fun getParticipants(): Flow<List<ChatParticipant>> =
        database.ParticipantsFlow(database.changes).map { list -> list.map { ChatParticipant(it.id, it.role) } }
            .flowOn(Dispatchers.IO)

    fun getBranding(): Flow<Branding> = database.BrandingFlow(database.changes).map(::branding).flowOn(Dispatchers.IO)

    /**
     * Reads the stored branding once, on the calling thread, unlike getBranding, which observes it
     * on IO.
     */
    fun branding(): Branding = branding(database.getBranding())

    /** True while a ticket other than exceptTicketId has unread messages. */
    fun hasUnread(exceptTicketId: String?): Flow<Boolean> =
        getTickets().map { tickets -> tickets.any { it.unread && it.id != exceptTicketId } }

    /** The message shows at once as sending; the server's copy replaces it, or it is marked failed. */
    suspend fun sendMessage(ticketId: String, text: String) {
        // Without a user that has a server id, nothing is written and nothing is sent.
        val userId = userRepository.getUser()?.userId ?: return
        // The "local-" prefix plus a random UUID keeps this placeholder id apart from server ids
        // until send deletes it; its timestamp comes from the device clock.
        val local = DbChatMessage(
            "local-" + UUID.randomUUID(), ticketId, userId, text, System.currentTimeMillis(), STATUS_SENDING
        )
        // Saved before the network call so the message shows in the chat immediately.
        database.saveMessage(local)
        send(local, userId)
    }

    /** Sends a failed message again. */
    suspend fun resendMessage(messageId: String) {
        val userId = userRepository.getUser()?.userId ?: return
        // Only a message with this id that is currently in error is resent; an unknown id or a
        // message that is sending or sent is ignored. It is first rewritten as sending, so its
        // error mark disappears while the request runs.
        database.getChatMessages().firstOrNull { it.id == messageId && it.status == STATUS_ERROR }?.let {
            database.saveMessage(it.copyWith(STATUS_SENDING))
            send(it, userId)
        }
    }

    private suspend fun send(message: DbChatMessage, userId: String) {
        try {
            val sent = api.sendMessage(message.ticketId, SendMessageRequest(userId, message.message))
            // The placeholder is deleted before the server copy is saved because the two have
            // different ids and would otherwise both show: the "local-…" row goes, then the row
            // with the server's id is written as sent.
            database.deleteMessage(message.id)
            database.saveMessage(sent.toDb(STATUS_SENT))
        } catch (e: Exception) {
            Logger.error("Sending chat message failed.", e)
            // Only the status changes, so the row keeps its id and text, which is what
            // resendMessage looks up.
            database.saveMessage(message.copyWith(STATUS_ERROR))
        }
    }

    /**
     * The server is told first, and the local unread flag is cleared only if that call succeeded
     * and the ticket is stored and still unread; failures are logged, not rethrown.
     */
    suspend fun markRead(ticketId: String) {
        val userId = userRepository.getUser()?.userId ?: return
        try {
            // Written only on a change: every write makes the chat's message flow emit, which sends a receipt.
            if (api.markRead(ticketId, SendMessageRequest(userId)).isSuccessful &&
                database.getTicket(ticketId)?.unread == true
            ) database.setTicketRead(ticketId)
        } catch (e: Exception) {
            Logger.error("Sending read receipt failed.", e)
        }
    }

    /** A message pushed by the server; it shows in an open chat through the message flows. */
    fun saveIncoming(message: ApiChatMessage) = database.saveMessage(message.toDb(STATUS_SENT))

    private fun ApiChatMessage.toDb(status: Int) = DbChatMessage(id, ticketId, senderId, message, timestamp, status)
    /**
     * Rebuilds a message with only its status changed.
     */
    private fun DbChatMessage.copyWith(status: Int) = DbChatMessage(id, ticketId, senderId, message, timestamp, status)
    private fun ticket(t: DbTicket) = Ticket(t.id, t.title, t.unread)
    /**
     * Only STATUS_ERROR shows as an error, so a message still sending looks the same as a sent
     * one.
     */
    private fun message(m: DbChatMessage) =
        ChatMessage(m.id, m.ticketId, m.senderId, m.message, m.timestamp, m.status == STATUS_ERROR)
    private fun branding(b: DbBranding) = Branding(b.color, b.slogan)
}
