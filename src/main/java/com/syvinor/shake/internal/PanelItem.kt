package com.syvinor.shake.internal

/**
 * Represents an item on a panel
 *
 * @property icon resource id to icon
 * @property title resource id to title
 * @property prefix text shown with the item
 * @property onPressed callback triggered when item is pressed
 */
internal data class PanelItem(
    val icon: Int,
    val title: Int,
    val prefix: String,
    val onPressed: () -> Unit,
)
