/*
 * Holds the settings for one text input component: its text, visibility, icons, line limits,
 * keyboard input type, error message resource, change callback, validator and minimum length.
 */
package com.syvinor.shake.internal

import android.text.InputType
import androidx.annotation.StringRes

/**
 * text, visible, maxLines and onTextChanged are mutable, so callers can update them after
 * construction.
 */
internal class TextComponent(
    val id: Int,
    var text: String = "",
    var visible: Boolean = true,
    val startIcon: Int? = null,
    val endIcon: Int? = null,
    var maxLines: Int = 1,
    val minLines: Int = 1,
    val inputType: Int = InputType.TYPE_CLASS_TEXT,
    @StringRes val errorMessage: Int? = null,
    var onTextChanged: ((text: String) -> Unit)? = null,
    val validator: ((text: String) -> Boolean)? = null,
    val minLength: Int = 0,
    componentId: Int = -1,
    private val layoutType: Int = 1
) : BaseComponent(componentId){
    /**
     * The view type comes from layoutType (1 by default), not from the componentId passed to
     * BaseComponent.
     */
    override val viewType: Int get() = layoutType
}
