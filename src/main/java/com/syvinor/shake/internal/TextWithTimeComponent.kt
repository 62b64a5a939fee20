package com.syvinor.shake.internal

internal class TextWithTimeComponent(
    val text: String = "",
    val time: String = "",
    var highlighted: Boolean = false,
    var expanded: Boolean = false,
    componentId: Int = -1,
    private val layoutType: Int = 13
) : BaseComponent(componentId) {
    /**
     * View type is layoutType, 13 by default, separate from componentId.
     */
    override val viewType: Int get() = layoutType
    override val senderType: Int? get() = 2
}
