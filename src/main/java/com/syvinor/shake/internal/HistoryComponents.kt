/*
 * Defines four activity-history row models, each a BaseComponent with a fixed view type and an id
 * that defaults to -1, and four view holders that each copy one text into one TextView of their
 * row layout. Each holder's component is lateinit, so it has to be assigned before bind runs, or
 * bind throws. bind reads it afresh on every call, so a recycled holder shows whichever component
 * was set last.
 */
package com.syvinor.shake.internal

import android.content.Context
import android.view.View
import android.widget.TextView
import com.syvinor.shake.R

/** The activity history rows that ActivityHistoryAdapter shows under their view types 17, 18, 21 and 22. */
internal class UserActionComponent(val text: String, id: Int = -1) : BaseComponent(id) {
    override val viewType: Int = 17
}

internal class NetworkTrafficComponent(val text: String, id: Int = -1) : BaseComponent(id) {
    override val viewType: Int = 18
}

internal class CustomLogsComponent(val text: String, id: Int = -1) : BaseComponent(id) {
    override val viewType: Int = 21
}

/**
 * content is a CharSequence rather than a String, so styled spans survive to the view that shows
 * it.
 */
internal class ConsoleLogItem(val content: CharSequence, val onItemClick: () -> Unit, id: Int = -1) : BaseComponent(id) {
    override val viewType: Int = 22
}

internal class UserActionViewHolder(itemView: View) : ComponentViewHolder(itemView) {
    private val textView: TextView = itemView.findViewById(R.id.shake_sdk_user_action_content)
    lateinit var component: UserActionComponent

    /**
     * Assigns the text on every bind, which also replaces the text left behind by the row this
     * recycled holder showed before.
     */
    override fun bind() {
        textView.text = component.text
    }
}

/** context is the parent's, as ActivityHistoryAdapter passes it; the row needs no more than its view's. */
internal class NetworkTrafficViewHolder(itemView: View, context: Context) : ComponentViewHolder(itemView) {
    private val textView: TextView = itemView.findViewById(R.id.shake_sdk_network_traffic_content)
    lateinit var component: NetworkTrafficComponent

    override fun bind() {
        textView.text = component.text
    }
}

internal class CustomLogsViewHolder(itemView: View) : ComponentViewHolder(itemView) {
    private val textView: TextView = itemView.findViewById(R.id.shake_sdk_custom_log_content)
    lateinit var component: CustomLogsComponent

    override fun bind() {
        textView.text = component.text
    }
}

/** Screen views (23) are TitleItems. */
internal class UserViewViewHolder(itemView: View) : ComponentViewHolder(itemView) {
    private val textView: TextView = itemView.findViewById(R.id.shake_sdk_user_view_content)
    lateinit var component: TitleItem

    override fun bind() {
        textView.text = component.title
    }
}
