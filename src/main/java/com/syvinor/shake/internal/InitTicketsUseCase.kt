/*
 * Fetches tickets in the background, but only when the ticket repository reports that it is
 * initialized.
 */
package com.syvinor.shake.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class InitTicketsUseCase(
    private val fetchTicketsUseCase: FetchTicketsUseCase,
    private val ticketRepository: TicketRepository
) : BaseUseCase<Unit, Unit>() {

    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * Returns at once, and params is ignored. The check and the fetch run later on the IO
     * dispatcher.
     */
    override fun execute(params: Unit?) {
        scope.launch {
            val initialized = ticketRepository.isInitialized()
            if (initialized) {
                fetchTicketsUseCase.execute()
            }
        }
    }
}
