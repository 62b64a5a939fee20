/*
 * Gives the chat message flow for a ticket, or null when the stored user has no userId, so callers
 * must handle a missing flow as well as an empty list.
 */
package com.syvinor.shake.internal

import com.syvinor.shake.internal.domain.models.ChatMessage
import kotlinx.coroutines.flow.Flow

internal class GetChatMessagesUseCase(
    private val ticketRepository: TicketRepository, private val userRepository: UserRepository
) : BaseUseCase<GetChatMessagesUseCase.Params, Flow<List<ChatMessage>>?>() {

    override fun execute(params: Params?): Flow<List<ChatMessage>>? {
        val ticketId = params?.ticketId ?: ""
        return if (userRepository.getUser()?.userId.isNullOrEmpty()) {
            null
        } else {
            ticketRepository.getChatMessages(ticketId)
        }
    }

    data class Params(val ticketId: String)
}
