/*
 * Use cases the UI calls for tickets, chat and branding, each delegating to TicketRepository. The
 * observe use cases return repository flows straight away. Fetching and the chat actions launch
 * their work on their own IO scopes and return at once, so their results arrive only through those
 * flows. Fetch errors are caught and logged here. SubmitNewTicketUseCase instead builds a report
 * and puts its parts into ReportStorage.
 */
package com.syvinor.shake.internal

import com.syvinor.shake.internal.domain.models.Branding
import com.syvinor.shake.internal.domain.models.ChatParticipant
import com.syvinor.shake.internal.domain.models.Ticket
import com.syvinor.shake.internal.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** Returns at once; the tickets of the registered user are fetched on IO. */
internal class FetchTicketsUseCase(
    private val ticketRepository: TicketRepository,
    private val userRepository: UserRepository,
) : BaseUseCase<Unit, Unit>() {
    /**
     * A scope of its own that is never cancelled here, so a fetch keeps running after its caller
     * is gone.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun execute(params: Unit?) {
        // The user is read on the caller's thread; with no user id, nothing is launched.
        val userId = userRepository.getUser()?.userId ?: return
        scope.launch {
            try {
                ticketRepository.fetchTickets(userId)
            } catch (e: Exception) {
                Logger.error("Fetching tickets failed.", e)
            }
        }
    }
}

internal class ObserveTicketsUseCase(private val repository: TicketRepository) :
    BaseUseCase<Unit, Flow<List<Ticket>>?>() {
    override fun execute(params: Unit?): Flow<List<Ticket>>? = repository.getTickets()
}

internal class ObserveTicketUseCase(private val repository: TicketRepository) :
    BaseUseCase<ObserveTicketUseCase.Params, Flow<Ticket>?>() {
    data class Params(val ticketId: String)

    /**
     * Null params give a null flow rather than an exception.
     */
    override fun execute(params: Params?): Flow<Ticket>? = params?.let { repository.getTicket(it.ticketId) }
}

internal class ObserveChatParticipantsUseCase(private val repository: TicketRepository) :
    BaseUseCase<Unit, Flow<List<ChatParticipant>>?>() {
    override fun execute(params: Unit?): Flow<List<ChatParticipant>>? = repository.getParticipants()
}

/** Whether a ticket has unread messages; with params, that ticket itself is left out. */
internal class HasUnreadTicketsUseCase(private val repository: TicketRepository) :
    BaseUseCase<HasUnreadTicketsUseCase.Params, Flow<Boolean>>() {
    data class Params(val ticketId: String)

    /**
     * Null params pass a null id, so no ticket is excluded and any unread ticket counts.
     */
    override fun execute(params: Params?): Flow<Boolean> = repository.hasUnread(params?.ticketId)
}

internal class GetBrandingUseCase(private val repository: TicketRepository) : BaseUseCase<Unit, Branding>() {
    /**
     * Reads the stored branding synchronously on the caller's thread.
     */
    override fun execute(params: Unit?): Branding = repository.branding()
}

internal class ObserveBrandingUseCase(private val repository: TicketRepository) : BaseUseCase<Unit, Flow<Branding>>() {
    override fun execute(params: Unit?): Flow<Branding> = repository.getBranding()
}

/** The chat's sends run on IO and outlive the screen that started them. */
internal abstract class ChatUseCase<P>(protected val repository: TicketRepository) : BaseUseCase<P, Unit>() {
    /**
     * Each subclass instance gets its own scope, and nothing here cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun execute(params: P?) {
        // Null params launch nothing; otherwise the call returns before run finishes.
        params?.let { scope.launch { run(it) } }
    }

    protected abstract suspend fun run(params: P)
}

internal class SendChatMessageUseCase(repository: TicketRepository) :
    ChatUseCase<SendChatMessageUseCase.Params>(repository) {
    data class Params(val ticketId: String, val message: String)

    /**
     * The text is trimmed of leading and trailing whitespace before it is stored and sent.
     */
    override suspend fun run(params: Params) = repository.sendMessage(params.ticketId, params.message.trim())
}

internal class SyncChatMessageUseCase(repository: TicketRepository) :
    ChatUseCase<SyncChatMessageUseCase.Params>(repository) {
    data class Params(val messageId: String)

    /**
     * Sync here means resending a message whose earlier send failed.
     */
    override suspend fun run(params: Params) = repository.resendMessage(params.messageId)
}

internal class SendReadReceiptUseCase(repository: TicketRepository) :
    ChatUseCase<SendReadReceiptUseCase.Params>(repository) {
    data class Params(val ticketId: String)

    override suspend fun run(params: Params) = repository.markRead(params.ticketId)
}

/** Prepares a fresh report, without screenshot or video, for the new-ticket screen. */
internal class SubmitNewTicketUseCase(
    private val reportBuilder: ReportBuilder,
    private val reportStorage: ReportStorage,
) {
    suspend fun execute() {
        // Only logs are requested; the screenshot and video the builder returns are stored as
        // given, replacing what the storage held.
        val result = reportBuilder.buildReport(hasScreenshot = false, hasVideo = false, hasLogs = true)
        reportStorage.video = result.video
        reportStorage.screenshot = result.screenshot
        reportStorage.report = result.report
    }
}
