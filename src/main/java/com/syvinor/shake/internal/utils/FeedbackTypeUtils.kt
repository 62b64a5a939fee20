package com.syvinor.shake.internal.utils

import android.os.SystemClock
import android.view.View
import com.syvinor.shake.report.FeedbackType

internal object FeedbackTypeUtils {
    private const val DEBOUNCE_MS = 500L

    /** Taps closer than half a second to the last handled one are dropped. */
    fun setClickListener(view: View, action: () -> Unit) {
        var lastClick = 0L
        view.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (lastClick == 0L || now - lastClick >= DEBOUNCE_MS) {
                lastClick = now
                action()
            }
        }
    }

    /** The id of the type at index, or the first type's id when index is out of range; -1 with no types. */
    fun getFeedbackTypeId(feedbackTypes: List<FeedbackType>, index: Int): Int =
        (feedbackTypes.getOrNull(index) ?: feedbackTypes.firstOrNull())?.id ?: -1
}

internal fun View.setClickListener(action: () -> Unit) = FeedbackTypeUtils.setClickListener(this, action)
internal fun View.setDebouncedOnClickListener(action: () -> Unit) = FeedbackTypeUtils.setClickListener(this, action)
internal fun View.onClick(action: () -> Unit) = FeedbackTypeUtils.setClickListener(this, action)
