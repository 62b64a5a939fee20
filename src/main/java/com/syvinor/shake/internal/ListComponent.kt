package com.syvinor.shake.internal

/**
 * Component representing a list of panel items.
 */
internal class ListComponent(
    val items: List<PanelItem>,
    componentId: Int = items.hashCode(),
    override val viewType: Int = 9
) : BaseComponent(componentId)
