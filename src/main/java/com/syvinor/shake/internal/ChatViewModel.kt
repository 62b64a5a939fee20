/*
 * ViewModel for one ticket's chat screen. On construction it launches coroutines that collect the
 * ticket, its messages, the participants, the unread flag and the branding. Each emission of
 * messages, participants or branding rebuilds the whole item list from the current fields and
 * publishes a new ScreenState. The text the user types is kept in a private field by
 * updateMessage, and sendMessage later sends that stored text.
 */
package com.syvinor.shake.internal

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.syvinor.shake.internal.domain.models.Branding
import com.syvinor.shake.internal.domain.models.ChatMessage
import com.syvinor.shake.internal.domain.models.ChatParticipant
import com.syvinor.shake.internal.domain.models.Ticket
import com.syvinor.shake.internal.helpers.LiveDataHelper
import com.syvinor.shake.internal.utils.ColorUtils
import kotlinx.coroutines.launch

internal class ChatViewModel(
    application: Application,
    private val ticketId: String,
    private val chatSenderMapper: ChatSenderMapper,
    private val chatRecipientMapper: ChatRecipientMapper,
    private val observeBrandingUseCase: ObserveBrandingUseCase,
    private val observeTicketUseCase: ObserveTicketUseCase,
    private val observeChatMessagesUseCase: GetChatMessagesUseCase,
    private val observeChatParticipantsUseCase: ObserveChatParticipantsUseCase,
    private val hasUnreadTicketsUseCase: HasUnreadTicketsUseCase,
    private val clearTicketNotificationsUseCase: ClearChatNotificationsUseCase,
    private val sendChatMessageUseCase: SendChatMessageUseCase,
    private val syncChatMessageUseCase: SyncChatMessageUseCase,
    private val sendReadReceiptUseCase: SendReadReceiptUseCase
) : AndroidViewModel(application) {

    val screenState = MutableLiveData<ScreenState>()
    val ticket = MutableLiveData<Ticket>()
    val branding = MutableLiveData<Branding>()
    val canSend = LiveDataHelper<Boolean>()
    val unreadTickets = LiveDataHelper<Boolean>()

    /**
     * Replaced wholesale by each emission of the messages flow and read only by buildChatItems.
     */
    private var messages: List<ChatMessage> = mutableListOf()
    private var participants: List<ChatParticipant> = mutableListOf()
    /**
     * Holds the latest draft passed to updateMessage. It starts empty, so sendMessage before any
     * typing sends an empty string.
     */
    private var message: String = ""

    init {
        clearNotifications()
        observeTicket()
        observeChatMessages()
        observeChatParticipants()
        observeUnreadTickets()
        observeBranding()
        // Publishing last gives the screen a state even before any flow has emitted, in which case
        // the item list is empty.
        publishState()
    }

    private fun buildChatItems(): List<BaseComponent> {
        // Messages sent from this SDK use the sender layout, all others the recipient layout
        val items = messages.map { message ->
            val participant = participants.find { it.id == message.senderId }
            // A message whose senderId matches no known participant gets a null role here, so it
            // uses the recipient layout until participants arrive.
            if (participant?.role == "MOBILE_SDK") {
                // Sender items receive syncMessage as their retry callback, so a retry re-syncs
                // that message by its id.
                chatSenderMapper.map(
                    message = message,
                    onRetry = ::syncMessage
                )
            } else {
                chatRecipientMapper.map(message)
            }
        }

        // branding.value is null until the branding flow emits, so the colour is resolved from a
        // null colour on early rebuilds.
        val brandColor = ColorUtils.resolveColor(getApplication(), branding.value?.color)
        items.filterIsInstance<ChatBubbleItem>().forEach { it.backgroundColor = brandColor }

        // An item starts a new group when the previous item came from a different sender
        items.forEachIndexed { index, currentItem ->
            val previousItem = items.getOrNull(index - 1)
            // For index 0 the previous item is null, so the comparison is against null. For sender
            // types A, A, B this gives isFirst true, false, true.
            val isSameSenderAsPrevious = previousItem?.senderType == currentItem.senderType

            if (currentItem is ChatBubbleItem) {
                currentItem.isFirst = !isSameSenderAsPrevious
            }

            if (currentItem is TextWithTimeComponent) {
                currentItem.expanded = !isSameSenderAsPrevious
            }
        }

        // Only the last bubble in the list is set to show its time; this method sets showTime on
        // no other bubble.
        val lastBubble = items.findLast { it is ChatBubbleItem } as? ChatBubbleItem
        lastBubble?.showTime = true

        val highlightedMessage = items.findLast { it is TextWithTimeComponent } as? TextWithTimeComponent
        highlightedMessage?.highlighted = true

        return items
    }

    private fun publishState() {
        val state = ScreenState()
        // A fresh ScreenState is built each time rather than mutating the old one, so observers
        // always receive a new object.
        state.items.addAll(buildChatItems())
        screenState.value = state
    }

    private fun syncMessage(messageId: String) {
        viewModelScope.launch {
            syncChatMessageUseCase.execute(SyncChatMessageUseCase.Params(messageId = messageId))
        }
    }

    private fun clearNotifications() {
        viewModelScope.launch {
            clearTicketNotificationsUseCase.execute(
                ClearChatNotificationsUseCase.Params(ticketId = ticketId)
            )
        }
    }

    private fun observeBranding() {
        viewModelScope.launch {
            observeBrandingUseCase.execute().collect {
                branding.value = it
                publishState()
            }
        }
    }

    private fun observeChatMessages() {
        viewModelScope.launch {
            observeChatMessagesUseCase.execute(GetChatMessagesUseCase.Params(ticketId = ticketId))
                ?.collect {
                    messages = it
                    publishState()
                    // A read receipt is sent on every emission of the message list, not only the
                    // first one.
                    markTicketRead()
                }
        }
    }

    private fun observeChatParticipants() {
        viewModelScope.launch {
            observeChatParticipantsUseCase.execute()?.collect {
                participants = it
                publishState()
            }
        }
    }

    private fun observeTicket() {
        viewModelScope.launch {
            // Ticket updates do not call publishState, because the chat items are built without
            // the ticket.
            observeTicketUseCase.execute(params = ObserveTicketUseCase.Params(ticketId = ticketId))?.collect {
                ticket.value = it
            }
        }
    }

    private fun observeUnreadTickets() {
        viewModelScope.launch {
            hasUnreadTicketsUseCase.execute(HasUnreadTicketsUseCase.Params(ticketId = ticketId))
                .collect { hasUnread ->
                    unreadTickets.setValue(hasUnread)
                }
        }
    }

    private fun markTicketRead() {
        viewModelScope.launch {
            sendReadReceiptUseCase.execute(SendReadReceiptUseCase.Params(ticketId = ticketId))
        }
    }

    fun updateMessage(message: String) {
        this@ChatViewModel.message = message
        // Blank or whitespace-only text disables sending. For example, "  " gives false.
        canSend.setValue(message.isNotBlank())
    }

    fun dismissTicketNotifications() {
        AppInfo.dismissNotifications(ticketId)
    }

    fun dismissAllNotifications() {
        // This differs from dismissTicketNotifications only in passing null instead of this
        // ticket's id.
        AppInfo.dismissNotifications(null)
    }

    fun sendMessage() {
        viewModelScope.launch {
            // The stored draft is sent as is. Neither message nor canSend is reset here.
            sendChatMessageUseCase.execute(SendChatMessageUseCase.Params(ticketId = ticketId, message = message))
        }
    }
}
