/*
 * Shows a ClickableTextItem's title and calls its onPressed on a debounced tap. component must be
 * set before bind.
 */
package com.syvinor.shake.internal

import android.view.View
import android.widget.TextView
import com.syvinor.shake.R
import com.syvinor.shake.internal.utils.setDebouncedOnClickListener

internal class NotificationViewHolder(itemView: View) : ComponentViewHolder(itemView) {

    private val textView: TextView = itemView.findViewById(R.id.shake_sdk_notification_content)

    lateinit var component: ClickableTextItem

    override fun bind() {
        itemView.setDebouncedOnClickListener {
            component.onPressed()
        }

        // title is read on each bind, so a changed title shows only after the row is bound again.
        textView.text = component.title
    }
}
