/*
 * Holds view holders for list rows such as headings, logos, panels, tickets and pending reports,
 * plus ButtonViewHolder for a panel's buttons. Each ComponentViewHolder finds its views once in
 * its constructor and has a lateinit component that must be set before bind. bind copies that
 * component's fields into the views and, for pressable rows, installs a debounced click listener.
 * PanelViewHolder nests a second list fed by its own ButtonListAdapter.
 */
package com.syvinor.shake.internal

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvinor.shake.R
import com.syvinor.shake.internal.utils.setDebouncedOnClickListener

internal class HeadingViewHolder(itemView: View) : ComponentViewHolder(itemView) {
    private val titleView: TextView = itemView.findViewById(R.id.shake_sdk_heading_title)
    lateinit var component: HeaderItem

    override fun bind() {
        // title is a string resource id, so setText resolves it against the view's resources.
        titleView.setText(component.title)
    }
}

internal class TextViewHolder(itemView: View) : ComponentViewHolder(itemView) {
    private val textView: TextView = itemView.findViewById(R.id.shake_sdk_text_content)
    lateinit var component: TextItem

    override fun bind() {
        textView.text = component.text
        // The badge is a drawable after the text; 0 clears the badge of a recycled row.
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, component.badge ?: 0, 0)
    }
}

internal class LogoViewHolder(itemView: View) : ComponentViewHolder(itemView) {
    private val textView: TextView = itemView.findViewById(R.id.shake_sdk_logo_text)
    lateinit var component: LogoItem

    override fun bind() {
        textView.setText(component.text)
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(component.icon, 0, 0, 0)
        // The lambda reads component when clicked, not when bound, so a recycled row calls the
        // press of the item it shows now.
        itemView.setDebouncedOnClickListener { component.onPressed() }
    }
}

/** Shows the panel's buttons in an inner list. */
internal class PanelViewHolder(itemView: View) : ComponentViewHolder(itemView) {
    private val adapter = ButtonListAdapter()
    lateinit var component: ListComponent

    /**
     * The inner list and its adapter are set up once per holder; bind only swaps the items.
     */
    init {
        val list: RecyclerView = itemView.findViewById(R.id.shake_sdk_panel_list)
        list.layoutManager = LinearLayoutManager(itemView.context)
        list.adapter = adapter
    }

    override fun bind() = adapter.setItems(component.items)
}

internal class TicketItemViewHolder(itemView: View) : ComponentViewHolder(itemView) {
    private val titleView: TextView = itemView.findViewById(R.id.shake_sdk_ticket_title)
    private val unreadView: View = itemView.findViewById(R.id.shake_sdk_ticket_unread)
    lateinit var component: TicketItem

    override fun bind() {
        titleView.text = component.title
        // Setting isVisible to false hides the dot with GONE, so a read ticket's row takes no
        // space for it.
        unreadView.isVisible = component.unread
        itemView.setDebouncedOnClickListener { component.onPressed(component.id) }
    }
}

/** The "pending" label is fixed in the layout. */
internal class PendingItemViewHolder(itemView: View) : ComponentViewHolder(itemView) {
    private val titleView: TextView = itemView.findViewById(R.id.shake_sdk_pending_title)
    lateinit var component: PendingItemComponent

    override fun bind() {
        titleView.text = component.title
    }
}

/**
 * Unlike the holders above, it is not a ComponentViewHolder: it receives its PanelItem as an
 * argument to bind instead of through a component property.
 */
internal class ButtonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val iconView: ImageView = view.findViewById(R.id.shake_sdk_panel_button_icon)
    private val prefixView: TextView = view.findViewById(R.id.shake_sdk_panel_button_prefix)
    private val titleView: TextView = view.findViewById(R.id.shake_sdk_panel_button_title)

    fun bind(item: PanelItem) {
        // icon is an image resource and title is a string resource id, while prefix is set as
        // plain text.
        iconView.setImageResource(item.icon)
        prefixView.text = item.prefix
        titleView.setText(item.title)
        itemView.setDebouncedOnClickListener { item.onPressed() }
    }
}
