package com.syvinor.shake.internal

/**
 * title is var so the shown text can change after creation. componentId defaults to -1.
 */
internal class ClickableTextItem(
    var title: String,
    val onPressed: () -> Unit,
    componentId: Int = -1,
    override val viewType: Int = VIEW_TYPE
) : BaseComponent(componentId) {

    companion object {
        public const val VIEW_TYPE: Int = 20
    }
}
