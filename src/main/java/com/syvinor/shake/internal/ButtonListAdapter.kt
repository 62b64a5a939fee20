/*
 * Shows a list of PanelItem values as panel buttons in a RecyclerView. Each row inflates the panel
 * button layout into a ButtonViewHolder, which renders the item at that position.
 */
package com.syvinor.shake.internal

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvinor.shake.R

internal class ButtonListAdapter : RecyclerView.Adapter<ButtonViewHolder>() {

    private var items: List<PanelItem> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ButtonViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.shake_sdk_item_panel_button,
            parent,
            false
        )
        return ButtonViewHolder(view)
    }

    override fun onBindViewHolder(holder: ButtonViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    fun setItems(value: List<PanelItem>) {
        // Keeps the caller's list itself, not a copy. notifyDataSetChanged then rebinds every row,
        // because no diff is computed.
        items = value
        notifyDataSetChanged()
    }
}
