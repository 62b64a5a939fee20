package com.syvinor.shake.internal

internal class ItemsComponent(
    var items: List<AttachmentItem>,
    val onEmptyAction: (() -> Unit)?,
    val onRemove: ((Int) -> Unit)?,
    val onOpen: ((Int) -> Unit)?,
    val onSelect: ((Int) -> Unit)?,
    val onOpenFile: ((Int) -> Unit)?,
    componentId: Int = -1,
    private val spanCount: Int = 4
) : BaseComponent(componentId) {
    /**
     * The view type is the span count (4 by default), not the componentId passed to BaseComponent.
     */
    override val viewType: Int get() = spanCount
}
