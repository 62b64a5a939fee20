package com.syvinor.shake.internal.utils

import com.syvinor.shake.report.FeedbackType

internal object FeedbackTypeUtils {
    /** The id of the type at index, or the first type's id when index is out of range; -1 with no types. */
    fun getFeedbackTypeId(feedbackTypes: List<FeedbackType>, index: Int): Int =
        (feedbackTypes.getOrNull(index) ?: feedbackTypes.firstOrNull())?.id ?: -1
}
