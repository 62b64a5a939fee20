package com.syvinor.shake.internal

import com.syvinor.shake.internal.helpers.AppLifecycleListener
import com.syvinor.shake.internal.helpers.BackgroundObserver
import com.syvinor.shake.internal.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Syncs tickets when the app comes to the foreground
internal class ChatSynchronizer(
    private val backgroundObserver: BackgroundObserver,
    private val ticketRepository: TicketRepository,
    private val userRepository: UserRepository,
) : AppLifecycleListener {

    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * The listener is added before start so it is registered when the observer starts reporting.
     */
    fun startObserving() {
        backgroundObserver.addListener(this)
        backgroundObserver.start()
    }

    override fun onAppForeground() {
        // Each foreground event launches its own fetch on IO. With no current user, nothing is
        // fetched.
        scope.launch {
            val userId = userRepository.getUser()?.userId
            // Try to fetch tickets if the user is logged in
            if (userId != null) {
                try {
                    ticketRepository.fetchTickets(userId)
                } catch (e: Exception) {
                    Logger.error("Fetching tickets failed.", e)
                }
            }
        }
    }

    override fun onAppBackground() {
        // do nothing
    }
}
