/*
 * Listens to a socket event and refetches tickets on every call after the first since creation or
 * resetCount.
 */
package com.syvinor.shake.internal

import io.socket.emitter.Emitter

internal class TicketFetchCounter(private val fetchTicketsUseCase: FetchTicketsUseCase) : Emitter.Listener {
    private var callCount = 0

    fun resetCount() {
        callCount = 0
    }

    override fun call(vararg args: Any?) {
        callCount++
        if (callCount > 1) fetchTicketsUseCase.execute()
    }
}
