package com.syvinor.shake.internal

import com.syvinor.shake.internal.data.db.models.DbBranding
import com.syvinor.shake.internal.data.db.models.DbChatMessage
import com.syvinor.shake.internal.data.db.models.DbChatParticipant
import com.syvinor.shake.internal.data.db.models.DbTicket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flows here are cold: each collector subscribes to upstream separately and triggers its own
 * queries.
 */
internal class SqliteDatabase {

    /**
     * Every upstream value, true or false, triggers a fresh read of all tickets.
     */
    inner class TicketsFlow(private val upstream: Flow<Boolean>) :
        Flow<List<DbTicket>> {
        override suspend fun collect(collector: FlowCollector<List<DbTicket>>) {
            // Nothing is emitted until upstream emits, and the query runs in the collecting
            // coroutine.
            upstream.collect { collector.emit(getTickets()) }
        }
    }

    /**
     * Re-reads the one ticket for ticketId on each upstream value.
     */
    inner class TicketFlow(
        private val upstream: Flow<Boolean>,
        private val ticketId: String?
    ) : Flow<DbTicket?> {
        override suspend fun collect(collector: FlowCollector<DbTicket?>) {
            upstream.collect { collector.emit(getTicket(ticketId)) }
        }
    }

    inner class ParticipantsFlow(private val upstream: Flow<Boolean>) :
        Flow<List<DbChatParticipant>> {
        override suspend fun collect(collector: FlowCollector<List<DbChatParticipant>>) {
            upstream.collect { collector.emit(getParticipants()) }
        }
    }

    inner class TicketChatMessagesFlow(
        private val upstream: Flow<Boolean>,
        private val ticketId: String?
    ) : Flow<List<DbChatMessage>> {
        override suspend fun collect(collector: FlowCollector<List<DbChatMessage>>) {
            upstream.collect { collector.emit(getChatMessages(ticketId)) }
        }
    }

    inner class ChatMessagesFlow(private val upstream: Flow<Boolean>) :
        Flow<List<DbChatMessage>> {
        override suspend fun collect(collector: FlowCollector<List<DbChatMessage>>) {
            upstream.collect { collector.emit(getChatMessages()) }
        }
    }

    /**
     * Branding is emitted only after upstream's first value, not on subscription.
     */
    inner class BrandingFlow(private val upstream: Flow<Boolean>) :
        Flow<DbBranding> {
        override suspend fun collect(collector: FlowCollector<DbBranding>) {
            upstream.collect { collector.emit(getBranding()) }
        }
    }
}
