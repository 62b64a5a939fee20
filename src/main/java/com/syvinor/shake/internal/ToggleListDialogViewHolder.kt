/*
 * Binds one row of a toggle list dialog: a title from a string resource, and a switch whose user
 * changes are forwarded, together with the row's item, to an optional callback.
 */
package com.syvinor.shake.internal

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.syvinor.shake.R

internal class ToggleListDialogViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {
    /**
     * Both views are looked up once when the holder is created and are reused across every bind.
     */
    private val titleText: TextView = itemView.findViewById(R.id.shake_sdk_activity_dialog_text)
    private val toggleSwitch: SwitchCompat =
        itemView.findViewById(R.id.shake_sdk_activity_dialog_switch)

    private fun notifyToggleChanged(
        listener: ((ToggleListDialogItem, Boolean) -> Unit)?,
        toggleListDialogItem: ToggleListDialogItem,
        button: CompoundButton,
        isChecked: Boolean
    ) {
        listener?.invoke(toggleListDialogItem, isChecked)
    }

    fun bind(
        toggleListDialogItem: ToggleListDialogItem,
        listener: ((ToggleListDialogItem, Boolean) -> Unit)?
    ) {
        // isChecked is set while no listener is attached, so a recycled switch that held the
        // opposite state notifies nobody; only the user's toggles reach the listener.
        toggleSwitch.setOnCheckedChangeListener(null)
        toggleSwitch.isChecked = toggleListDialogItem.isChecked
        // The lambda captures the item passed to this bind, so after recycling it reports the
        // newly bound item, not the old one.
        toggleSwitch.setOnCheckedChangeListener { button, isChecked ->
            notifyToggleChanged(
                listener, toggleListDialogItem, button, isChecked
            )
        }
        titleText.text = itemView.context.getText(toggleListDialogItem.titleRes)
    }

}
