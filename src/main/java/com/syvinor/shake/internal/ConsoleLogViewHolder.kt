/*
 * Binds a ConsoleLogItem to a list row, showing its content and forwarding debounced row clicks to
 * the item's own click callback.
 */
package com.syvinor.shake.internal

import android.view.View
import android.widget.TextView
import com.syvinor.shake.R
import com.syvinor.shake.internal.utils.setDebouncedOnClickListener

internal class ConsoleLogViewHolder(itemView: View) : ComponentViewHolder(itemView) {

    /**
     * Must be set before bind() runs, or reading it throws.
     */
    lateinit var component: ConsoleLogItem
    private val textView: TextView = itemView.findViewById(R.id.shake_sdk_console_log_content)

    override fun bind() {
        itemView.setDebouncedOnClickListener {
            component.onItemClick.invoke()
        }
        textView.text = component.content
    }
}
