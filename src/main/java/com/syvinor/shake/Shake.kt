package com.syvinor.shake

import android.app.Application
import android.view.View
import com.syvinor.shake.internal.AppInfo
import com.syvinor.shake.internal.ServiceLocator
import com.syvinor.shake.internal.ShakeListener
import com.syvinor.shake.internal.ShakeReportOpener
import com.syvinor.shake.internal.UpdateUserIdUseCase
import com.syvinor.shake.internal.domain.models.ShakeReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The SDK's entry for a host app: start it once (in Application.onCreate), then open its screens.
 */
object Shake {
    private lateinit var opener: ShakeReportOpener
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Authenticates with the client id and secret and registers the app; once registered, the
     * user is synced, the tickets fetched and the chat socket connected. apiUrl points the SDK at
     * another feedback server (it is read once per process).
     */
    @JvmStatic
    @JvmOverloads
    fun start(application: Application, clientId: String, clientSecret: String, apiUrl: String = AppInfo.apiUrl) {
        AppInfo.setClient(clientId, clientSecret, application.packageName)
        AppInfo.apiUrl = apiUrl
        ServiceLocator.init(application)
        opener = ServiceLocator.shakeReportOpener()
        ServiceLocator.chatSynchronizer().startObserving()
        ServiceLocator.authenticateUseCase()?.execute()
        scope.launch {
            AppInfo.registration.first { it }
            if (AppInfo.isArchived()) return@launch
            ServiceLocator.syncUserUseCase().sync()
            ServiceLocator.initTicketsUseCase().execute()
            ServiceLocator.chatSocketConnector().execute()
        }
    }

    /** Opens the home screen: the user's tickets and the way to a new one. */
    @JvmStatic
    fun show() = opener.openShakeScreen()

    /** Opens a new ticket with a fresh report of the host's recent activity and a screenshot. */
    @JvmStatic
    @JvmOverloads
    fun showNewTicket(hasScreenshot: Boolean = true, hasVideo: Boolean = false, hasLogs: Boolean = true) =
        opener.openNewTicketScreen(hasScreenshot, hasVideo, hasLogs)

    /** Opens a new ticket with the host's own screenshot and screen recording (paths, or ""). */
    @JvmStatic
    fun showReport(screenshotPath: String, videoPath: String) =
        opener.openReport(screenshotPath, videoPath, ShakeReport())

    /** Identifies the app's user to the feedback server. */
    @JvmStatic
    fun registerUser(id: String) = ServiceLocator.updateUserIdUseCase().execute(UpdateUserIdUseCase.Params(id))

    /** Views whose content screenshots never show. */
    @JvmStatic
    fun addPrivateView(view: View) = ServiceLocator.weakViewRegistry.add(view)

    @JvmStatic
    fun removePrivateView(view: View) = ServiceLocator.weakViewRegistry.remove(view)

    @JvmStatic
    fun setShakeListener(listener: ShakeListener) = opener.setListener(listener)
}
