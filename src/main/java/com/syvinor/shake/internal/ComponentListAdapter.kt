/*
 * Turns components into RecyclerView rows: onCreateViewHolder maps each numeric view type to a
 * layout and holder, and onBindViewHolder casts the item at a position to the model class for that
 * type, stores it on the holder, then calls bind. Both when blocks must agree on types 0, 3, 8, 9,
 * 10 and 11.
 */
package com.syvinor.shake.internal

import android.view.LayoutInflater
import android.view.ViewGroup
import com.syvinor.shake.R

class ComponentListAdapter() : BaseComponentAdapter() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComponentViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            // Text
            0 -> {
                val view = inflater.inflate(R.layout.shake_sdk_component_text, parent, false)
                TextViewHolder(view)
            }
            // Logo
            3 -> {
                val view = inflater.inflate(R.layout.shake_sdk_component_logo, parent, false)
                LogoViewHolder(view)
            }
            // Panel
            9 -> {
                val view = inflater.inflate(R.layout.shake_sdk_component_panel, parent, false)
                PanelViewHolder(view)
            }
            // Ticket item
            8 -> {
                val view = inflater.inflate(R.layout.shake_sdk_component_ticket_item, parent, false)
                TicketItemViewHolder(view)
            }
            // Pending item
            10 -> {
                val view = inflater.inflate(R.layout.shake_sdk_component_pending_item, parent, false)
                PendingItemViewHolder(view)
            }
            // Heading
            11 -> {
                val view = inflater.inflate(R.layout.shake_sdk_component_heading, parent, false)
                HeadingViewHolder(view)
            }
            else -> throw RuntimeException("Component not found")
        }
    }

    override fun onBindViewHolder(holder: ComponentViewHolder, position: Int) {
        // Dispatch goes by the holder's type, so the item must be the matching class or the cast
        // throws; a ListComponent defaults to viewType 9, matching the panel branch.
        when (holder.itemViewType) {
            0 -> {
                (holder as TextViewHolder).component = getItem(position) as TextItem
            }

            3 -> {
                (holder as LogoViewHolder).component = getItem(position) as LogoItem
            }

            9 -> {
                (holder as PanelViewHolder).component = getItem(position) as ListComponent
            }

            8 -> {
                (holder as TicketItemViewHolder).component = getItem(position) as TicketItem
            }
            10 -> {
                (holder as PendingItemViewHolder).component = getItem(position) as PendingItemComponent
            }

            11 -> {
                (holder as HeadingViewHolder).component = getItem(position) as HeaderItem
            }
            else -> return
        }
        // Reached only for the six known types, since else returns first.
        holder.bind()
    }
}
