package com.syvinor.shake.internal

import com.syvinor.shake.report.FeedbackType
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The SDK's process-wide state: client credentials, token, app flags, the open chat and the
 * host's settings for the new-ticket screen.
 */
internal object AppInfo {
    class Configuration(var feedbackTypes: List<FeedbackType>)
    class ShakeInfo(val platform: String)

    var apiUrl = "https://api.feedback-service.example/"
    var emailField = ""
    var isFeedbackTypeEnabled = true
    var isEnableEmailField = true
    var isEnableInspectScreen = true

    private var clientId = ""
    private var clientSecret = ""
    private var bundleId = ""
    private var accessToken: String? = null
    private var tokenTime = 0L
    private var expiresIn = 0
    /** Whether the server knows this app; the start waits on it before it goes on. */
    val registration = MutableStateFlow(false)
    private var archived = false
    private var shakeOpened = false
    private var openTicketId: String? = null
    private val configuration = Configuration(
        listOf(
            FeedbackType(0, 0, "Bug", 0, "bug"),
            FeedbackType(1, 0, "Suggestion", 0, "suggestion"),
            FeedbackType(2, 0, "Question", 0, "question"),
        )
    )
    private val shakeInfo = ShakeInfo("Android")

    fun setClient(id: String, secret: String, bundle: String) {
        clientId = id
        clientSecret = secret
        bundleId = bundle
    }

    fun getClientId() = clientId
    fun getClientSecret() = clientSecret
    fun getBundleId() = bundleId
    fun token(): String? = accessToken
    fun setAccessToken(token: String?) { accessToken = token }
    fun setTokenTime(time: Long) { tokenTime = time }
    fun getTokenTime() = tokenTime
    fun setExpiresIn(seconds: Int) { expiresIn = seconds }
    fun getExpiresIn() = expiresIn
    fun isRegistered() = registration.value
    fun setRegistered(value: Boolean) { registration.value = value }
    fun isArchived() = archived
    fun setArchived(value: Boolean) { archived = value }
    fun setShakeOpened(value: Boolean) { shakeOpened = value }
    fun getOpenTicketId() = openTicketId

    /** A chat on screen passes its ticket id, so no notification is shown for it; null clears it. */
    fun dismissNotifications(ticketId: String?) { openTicketId = ticketId }

    fun getConfiguration() = configuration
    fun getShakeInfo() = shakeInfo
}
