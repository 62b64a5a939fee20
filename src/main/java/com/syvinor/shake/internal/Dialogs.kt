/*
 * Builds two Material alert dialogs from plain data: a picker whose rows show an icon beside each
 * option's text, and a message with a single button. Both need a non-null context, and
 * requireNotNull throws IllegalArgumentException without one.
 */
package com.syvinor.shake.internal

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A list of options, each with its icon; picking one closes the dialog and calls the listener. */
internal class OptionsDialog(@StringRes private val title: Int, private val items: List<OptionItem>) {
    private var onOptionSelected: ((OptionItem) -> Unit)? = null

    fun setOnOptionSelected(listener: (OptionItem) -> Unit) {
        onOptionSelected = listener
    }

    fun create(context: Context?): AlertDialog {
        val ctx = requireNotNull(context)
        val adapter = object : ArrayAdapter<OptionItem>(
            ctx, androidx.appcompat.R.layout.select_dialog_item_material, android.R.id.text1, items
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                (super.getView(position, convertView, parent) as TextView).apply {
                    // The icon goes on the start side, so it moves to the right in right-to-left
                    // layouts. The 16dp padding is converted to pixels, e.g. 32 at density 2.0.
                    setCompoundDrawablesRelativeWithIntrinsicBounds(items[position].icon, 0, 0, 0)
                    compoundDrawablePadding = (16 * resources.displayMetrics.density).toInt()
                }
        }
        return MaterialAlertDialogBuilder(ctx)
            .setTitle(title)
            .setAdapter(adapter) { _, which -> onOptionSelected?.invoke(items[which]) }
            .create()
    }
}

/** A message with one button that closes it. */
internal class ShakeDialog(
    private val title: String?,
    private val message: String?,
    private val button: String?
) {
    fun create(context: Context?): AlertDialog =
        MaterialAlertDialogBuilder(requireNotNull(context))
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(button, null)
            .create()
}
