/*
 * A list row component holding a title, feedback type items, a mutable selected index and a press
 * callback, with view type 2.
 */
package com.syvinor.shake.internal

internal class ChoiceRow(
    val title: Int,
    val items: List<FeedbackTypeItem>,
    var selectedIndex: Int,
    val onPressed: () -> Unit,
    id: Int = -1,
    override val viewType: Int = 2
) : BaseComponent(id)
