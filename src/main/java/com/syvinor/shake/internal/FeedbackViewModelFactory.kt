/*
 * Builds NewTicketViewModel for a ViewModelProvider, passing it the application, report, report
 * repository, feedback type list and use cases this factory was constructed with. The provider
 * calls create with the requested class. The factory holds no other state, so every view model it
 * creates gets the same dependency instances.
 */
package com.syvinor.shake.internal

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syvinor.shake.internal.domain.models.ShakeReport
import com.syvinor.shake.report.FeedbackType

internal class FeedbackViewModelFactory(
    private val application: Application,
    private val shakeReport: ShakeReport,
    private val reportSender: ReportRepository,
    private val feedbackTypes: List<FeedbackType>,
    private val attachmentsBuilder: AttachmentsBuilder,
    private val hasUnreadTicketsUseCase: HasUnreadTicketsUseCase,
    private val observeBrandingUseCase: ObserveBrandingUseCase,
    private val saveFeedbackTypeUseCase: SaveFeedbackTypeUseCase,
    private val loadFeedbackTypeUseCase: LoadFeedbackTypeUseCase
) : ViewModelProvider.Factory {

    /**
     * Accepts NewTicketViewModel or any supertype of it, and throws IllegalArgumentException for
     * anything else. That check is what makes the unchecked cast to T hold.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (!modelClass.isAssignableFrom(NewTicketViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        // A new instance is built on every call; the provider, not this factory, decides whether
        // an existing one is reused.
        return NewTicketViewModel(
            application,
            shakeReport,
            reportSender,
            feedbackTypes,
            attachmentsBuilder,
            hasUnreadTicketsUseCase,
            observeBrandingUseCase,
            saveFeedbackTypeUseCase,
            loadFeedbackTypeUseCase
        ) as T
    }
}
