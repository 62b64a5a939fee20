package com.syvinor.shake.internal

class ChatSocketConnector(
    private val chatWebSocket: ChatWebSocket,
    private val userRepository: UserRepository
) : UseCase<Unit, Unit>() {
    
    override fun run(params: Unit) {
        // Connects only if there is a current user whose id is not empty; otherwise nothing
        // happens.
        userRepository.currentUser()?.userId?.let {
            if (it.isNotEmpty()) {
                chatWebSocket.connect()
            }
        }
    }
    
}
