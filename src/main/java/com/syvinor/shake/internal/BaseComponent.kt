package com.syvinor.shake.internal

import android.view.View
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/**
 * One row of a component list. viewType picks the row's holder and layout; senderType groups
 * chat rows by who sent them.
 */
abstract class BaseComponent(val componentId: Int = -1) {
    open val viewType: Int = -1
    internal open val senderType: Int? get() = null
}

abstract class ComponentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind()
}

/** Lists are rebuilt whole on each change, so a row is the same item only when it is equal. */
abstract class BaseComponentAdapter :
    ListAdapter<BaseComponent, ComponentViewHolder>(object : DiffUtil.ItemCallback<BaseComponent>() {
        override fun areItemsTheSame(oldItem: BaseComponent, newItem: BaseComponent) =
            oldItem.viewType == newItem.viewType && oldItem.componentId == newItem.componentId
        override fun areContentsTheSame(oldItem: BaseComponent, newItem: BaseComponent) = false
    }) {
    override fun getItemViewType(position: Int): Int = getItem(position).viewType
}

class ScreenState {
    val items: MutableList<BaseComponent> = ArrayList()
}
