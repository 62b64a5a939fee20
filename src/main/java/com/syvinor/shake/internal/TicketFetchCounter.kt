package com.syvinor.shake.internal

class TicketFetchCounter(private val fetchTicketsUseCase: FetchTicketsUseCase) : h8.a_2.a_3 {
    private var callCount = 0

    fun resetCount() {
        callCount = 0
    }

    /**
     * The first call after construction or resetCount is skipped, and every later call fetches.
     */
    override fun call(vararg args: Any?) {
        callCount++
        if (callCount > 1) fetchTicketsUseCase.execute()
    }
}
