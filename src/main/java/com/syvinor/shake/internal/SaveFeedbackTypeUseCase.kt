/*
 * Stores the chosen feedback type id in the integer value storage it is given. When `execute` gets
 * null params it stores nothing and returns.
 */
package com.syvinor.shake.internal

internal class SaveFeedbackTypeUseCase(
    private val feedbackTypeStorage: ValueStorage<Int>
) : BaseUseCase<SaveFeedbackTypeUseCase.Params, Unit>() {

    data class Params(
        val feedbackTypeId: Int
    )

    override fun execute(params: Params?) {
        if (params != null) {
            feedbackTypeStorage.set(params.feedbackTypeId)
        }
    }
}
