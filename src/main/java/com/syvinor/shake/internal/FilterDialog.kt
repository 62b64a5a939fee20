/*
 * Shows a list of switches in a plain AlertDialog and reports each toggle. The new state is
 * written back into the ToggleListDialogItem before the listener is called, so the list passed in
 * holds the current choices and a later create() shows them.
 */
package com.syvinor.shake.internal

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvinor.shake.R

/** isChecked follows the switch, so a row bound again shows its current state. */
internal class ToggleListDialogItem(val id: Int, @StringRes val titleRes: Int, var isChecked: Boolean)

/** A dialog with one switch per option; each switch change goes to the listener. */
internal class FilterDialog(@StringRes private val title: Int, private val options: List<ToggleListDialogItem>) {
    /**
     * Stays null until set; toggles before then still update isChecked but reach no listener.
     */
    private var listener: ((ToggleListDialogItem, Boolean) -> Unit)? = null

    fun setOnFilterChangedListener(listener: (ToggleListDialogItem, Boolean) -> Unit) {
        this.listener = listener
    }

    fun create(context: Context?): AlertDialog {
        val ctx = requireNotNull(context)
        // The list is built in code, and each create() makes a new one over the same options.
        val list = RecyclerView(ctx)
        list.layoutManager = LinearLayoutManager(ctx)
        list.adapter = object : RecyclerView.Adapter<ToggleListDialogViewHolder>() {
            override fun getItemCount() = options.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ToggleListDialogViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.shake_sdk_activity_dialog_item, parent, false)
            )

            override fun onBindViewHolder(holder: ToggleListDialogViewHolder, position: Int) {
                holder.bind(options[position]) { item, isChecked ->
                    item.isChecked = isChecked
                    listener?.invoke(item, isChecked)
                }
            }
        }
        return AlertDialog.Builder(ctx).setTitle(title).setView(list).create()
    }
}
