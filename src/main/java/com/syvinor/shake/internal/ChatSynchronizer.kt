package com.syvinor.shake.internal

import com.syvinor.shake.internal.helpers.AppLifecycleListener
import com.syvinor.shake.internal.helpers.BackgroundObserver

// Syncs tickets when the app comes to the foreground
internal class ChatSynchronizer(
    private val backgroundObserver: BackgroundObserver,
    private val fetchTicketsUseCase: FetchTicketsUseCase,
) : AppLifecycleListener {

    /**
     * The listener is added before start so it is registered when the observer starts reporting.
     */
    fun startObserving() {
        backgroundObserver.addListener(this)
        backgroundObserver.start()
    }

    override fun onAppForeground() {
        // Each foreground event launches its own fetch on IO, which logs a failure. With no
        // current user, nothing is fetched.
        fetchTicketsUseCase.execute()
    }

    override fun onAppBackground() {
        // do nothing
    }
}
