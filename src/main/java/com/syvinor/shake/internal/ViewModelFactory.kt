/*
 * Creates HomeViewModel instances for ViewModelProvider from the mappers and use cases passed in,
 * and rejects any other requested class.
 */
package com.syvinor.shake.internal

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

// HomeViewModel needs constructor dependencies, so it is created through this factory.
@Suppress("UNCHECKED_CAST")
internal class ViewModelFactory(
    private val application: Application,
    private val pendingItemMapper: PendingItemMapper,
    private val ticketItemMapper: TicketItemMapper,
    private val getBrandingUseCase: GetBrandingUseCase,
    private val observeBrandingUseCase: ObserveBrandingUseCase,
    private val fetchTicketsUseCase: FetchTicketsUseCase,
    private val observeTicketsUseCase: ObserveTicketsUseCase,
    private val observePendingTicketsUseCase: ObservePendingTicketsUseCase,
    private val submitNewTicketUseCase: SubmitNewTicketUseCase,
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // True when modelClass is HomeViewModel or one of its supertypes, such as ViewModel
        // itself, so the cast below holds.
        if (modelClass.isAssignableFrom(HomeViewModel::class.java)) {
            // Each call builds a new instance that shares the same injected dependencies;
            // ViewModelProvider decides whether an existing instance is reused.
            return HomeViewModel(
                application,
                pendingItemMapper,
                ticketItemMapper,
                getBrandingUseCase,
                observeBrandingUseCase,
                fetchTicketsUseCase,
                observeTicketsUseCase,
                observePendingTicketsUseCase,
                submitNewTicketUseCase,
            ) as T
        }

        // Any other class, for example a different ViewModel subclass, ends here.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
