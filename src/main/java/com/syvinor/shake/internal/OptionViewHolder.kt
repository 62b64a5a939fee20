/*
 * Binds an InspectButtonItem: its title resource becomes the option text, and debounced taps call
 * onPressed. component must be set before bind.
 */
package com.syvinor.shake.internal

import android.view.View
import android.widget.TextView
import com.syvinor.shake.R
import com.syvinor.shake.internal.utils.setDebouncedOnClickListener

internal class OptionViewHolder(itemView: View) : ComponentViewHolder(itemView) {

    lateinit var component: InspectButtonItem

    override fun bind() {
        itemView.clipToOutline = true
        itemView.setDebouncedOnClickListener {
            component.onPressed()
        }

        val optionTextView = itemView.findViewById<TextView>(R.id.shake_sdk_option_text)
        // title is a string resource id. getText keeps any styling spans in that resource.
        optionTextView.text = itemView.context.getText(component.title)
    }
}
