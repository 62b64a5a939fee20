/*
 * Binds a button component to a system event row, which shows the component's title and calls its
 * onPressed on a debounced click.
 */
package com.syvinor.shake.internal

import android.view.View
import android.widget.TextView
import com.syvinor.shake.R
import com.syvinor.shake.internal.utils.setDebouncedOnClickListener

internal class SystemEventViewHolder(itemView: View) : ComponentViewHolder(itemView) {

    private val contentView: TextView = itemView.findViewById(R.id.shake_sdk_system_event_content)

    /**
     * Must be set before bind is called.
     */
    lateinit var component: ButtonComponent

    override fun bind() {
        itemView.setDebouncedOnClickListener {
            component.onPressed()
        }

        contentView.text = component.title
    }
}
