package com.syvinor.shake.internal

class FeedbackTypeCountAdapter(
    private val feedbackTypeStorage: FeedbackTypeStore<Int>
) :
    BaseUseCase<Unit, Int>() {

    /**
     * Returns the stored value unchanged and ignores params.
     */
    override fun execute(params: Unit): Int {
        return feedbackTypeStorage.get()
    }
}
