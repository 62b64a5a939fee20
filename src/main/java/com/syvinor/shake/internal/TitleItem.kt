/*
 * A list component with a mutable title and a press callback, with view type 23.
 */
package com.syvinor.shake.internal

internal class TitleItem(
    var title: String,
    val onPressed: () -> Unit,
    id: Int = -1,
    override val viewType: Int = 23
) : BaseComponent(id)
