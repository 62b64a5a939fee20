/*
 * Builds a ChatViewModel for one ticket by forwarding the application, ticket id, mappers and use
 * cases held by the factory, in a fixed order, to the ChatViewModel constructor. Any requested
 * class that cannot hold a ChatViewModel is refused with an exception, so the factory serves this
 * one view model only.
 */
package com.syvinor.shake.internal

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

internal class ChatViewModelFactory(
    private val application: Application,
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
    private val sendReadReceiptUseCase: SendReadReceiptUseCase,
) :  ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom is true for ChatViewModel itself or any supertype such as ViewModel, so
        // the cast to T holds for every class that passes this check.
        if (modelClass.isAssignableFrom(ChatViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ChatViewModel(
                application,
                ticketId,
                chatSenderMapper,
                chatRecipientMapper,
                observeBrandingUseCase,
                observeTicketUseCase,
                observeChatMessagesUseCase,
                observeChatParticipantsUseCase,
                hasUnreadTicketsUseCase,
                clearTicketNotificationsUseCase,
                sendChatMessageUseCase,
                syncChatMessageUseCase,
                sendReadReceiptUseCase
            ) as T
        }
        // Reached for any class to which a ChatViewModel cannot be assigned.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
