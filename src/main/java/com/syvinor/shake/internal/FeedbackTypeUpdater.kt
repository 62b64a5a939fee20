package com.syvinor.shake.internal

internal class FeedbackTypeUpdater(
    private val feedbackTypeStorage: ValueStorage<Int>
) : BaseUseCase<FeedbackTypeUpdater.Params, Unit>() {

    data class Params(
        val feedbackTypeId: Int
    )

    /**
     * Null params do nothing, so the stored id stays unchanged.
     */
    override fun execute(params: Params?) {
        if (params != null) {
            feedbackTypeStorage.set(params.feedbackTypeId)
        }
    }
}
