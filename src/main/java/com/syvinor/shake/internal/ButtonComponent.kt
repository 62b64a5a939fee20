package com.syvinor.shake.internal

/**
 * Unless given, viewType is 19 and basePriority is -1.
 */
internal class ButtonComponent(
    var title: String,
    val onPressed: () -> Unit,
    basePriority: Int = -1,
    override val viewType: Int = 19
) : BaseComponent(basePriority)
