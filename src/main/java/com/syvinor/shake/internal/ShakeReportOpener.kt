/*
 * Opens the SDK's reporting screen from the current activity, after authenticating and checking
 * that reporting is enabled. Each entry point first resets reporting state, then either clears
 * ReportStorage or fills it with a screenshot, video and report before ShakeActivity starts with
 * screen 0 for the plain screen or 1 for a prepared report. openNewTicketScreen builds its report
 * on an IO coroutine and starts the activity from there, so it returns before the activity opens.
 */
package com.syvinor.shake.internal

import android.content.Intent
import com.syvinor.shake.internal.domain.models.ShakeReport
import com.syvinor.shake.internal.shake.recording.ScreenRecordingManager
import com.syvinor.shake.ui.ShakeActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ShakeReportOpener(
    private val screenProvider: ScreenProvider,
    private val featureFlagProvider: FeatureFlagProvider,
    private val touchTracker: TouchTracker,
    private val screenRecordingManager: ScreenRecordingManager,
    private val invocationData: ReportStorage,
    private val reportBuilder: ReportBuilder,
    private val authenticateUseCase: AuthenticateUseCase
) {

    private var listener: ShakeListener? = null
    private val scope = CoroutineScope(Dispatchers.IO)

    private fun startActivity(reportType: Int, ticketId: String = "") {
        // With no current activity, or one already garbage collected, nothing opens, but storage
        // keeps whatever was just written.
        screenProvider.currentActivity()?.get()?.let { currentActivity ->
            val shakeSdkActivity = Intent(currentActivity, ShakeActivity::class.java)
            shakeSdkActivity.putExtra("shakeScreen", reportType)
            shakeSdkActivity.putExtra("ticketId", ticketId)
            // The SDK's screens have a task of their own, which each open starts afresh.
            shakeSdkActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            currentActivity.startActivity(shakeSdkActivity)
        }
    }

    fun openShakeScreen() {
        // Authentication runs even when reporting turns out to be disabled.
        authenticateUseCase.execute()

        if (!featureFlagProvider.isReportingEnabled()) {
            return
        }

        resetReporting()
        clearRecording()
        // The plain screen gets no screenshot, video or report left over from an earlier
        // invocation.
        invocationData.video = null
        invocationData.screenshot = null
        invocationData.report = null
        startActivity(0)
    }

    fun openReport(screenshot: String, video: String, report: ShakeReport) {
        authenticateUseCase.execute()

        if (!featureFlagProvider.isReportingEnabled()) {
            return
        }

        resetReporting()
        clearRecording()

        invocationData.video = video
        invocationData.screenshot = screenshot
        invocationData.report = report

        startActivity(1)
    }

    fun openNewTicketScreen(hasScreenshot: Boolean, hasVideo: Boolean, hasLogs: Boolean) {
        authenticateUseCase.execute()

        if (!featureFlagProvider.isReportingEnabled()) {
            return
        }

        resetReporting()

        scope.launch {
            val result = reportBuilder.buildReport(hasScreenshot, hasVideo, hasLogs)

            invocationData.video = result.video
            invocationData.screenshot = result.screenshot
            invocationData.report = result.report

            // Called on the IO dispatcher, only after storage holds the built report, so the
            // activity finds it.
            startActivity(1)
        }
    }


    fun setListener(listener: ShakeListener) {
        this.listener = listener
    }

    fun resetReporting() {
        // Marks the SDK as opened and notifies any listener before touch tracking is reset.
        AppInfo.setShakeOpened(true)
        listener?.onReportingStarted()
        touchTracker.reset()
    }

    fun clearRecording() {
        screenRecordingManager.setRecordingListener(null)
    }
}
