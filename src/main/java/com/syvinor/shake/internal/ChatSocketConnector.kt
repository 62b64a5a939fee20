/*
 * Connects the chat web socket only when a stored user exists and has a non-empty userId;
 * otherwise it does nothing.
 */
package com.syvinor.shake.internal

internal class ChatSocketConnector(
    private val chatWebSocket: ChatWebSocket,
    private val userRepository: UserRepository
) : BaseUseCase<Unit, Unit>() {
    
    override fun execute(params: Unit?) {
        userRepository.getUser()?.userId?.let {
            if (it.isNotEmpty()) {
                chatWebSocket.connect()
            }
        }
    }
    
}
