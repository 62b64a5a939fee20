/*
 * Returns the feedback type held in the injected storage and ignores its params.
 */
package com.syvinor.shake.internal

internal class LoadFeedbackTypeUseCase(
    private val feedbackTypeStorage: ValueStorage<Int>
) :
    BaseUseCase<Unit, Int>() {

    override fun execute(params: Unit?): Int {
        return feedbackTypeStorage.get()
    }
}
