/*
 * A list component holding mutable text and an optional integer badge, with view type 0.
 */
package com.syvinor.shake.internal

internal class TextItem(
    val badge: Int? = null,
    var text: String = "",
    id: Int = -1,
    override val viewType: Int = 0
) : BaseComponent(id)
