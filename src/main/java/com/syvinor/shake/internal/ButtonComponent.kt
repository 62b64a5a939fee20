package com.syvinor.shake.internal

/**
 * Unless given, viewType is 19 and componentId is -1.
 */
internal class ButtonComponent(
    var title: String,
    val onPressed: () -> Unit,
    componentId: Int = -1,
    override val viewType: Int = 19
) : BaseComponent(componentId)
