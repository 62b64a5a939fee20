package com.syvinor.shake.internal

internal class TextWithTimeComponent(
    val text: String = "",
    val time: String = "",
    var highlighted: Boolean = false,
    var expanded: Boolean = false,
    type: Int = -1,
    private val layoutType: Int = 13
) : BaseComponent(type) {
    /**
     * View type is layoutType, 13 by default, separate from type.
     */
    override val viewType: Int get() = layoutType
    override val senderType: Int? get() = 2
}
