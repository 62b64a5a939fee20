/*
 * Shows one attachment row in a RecyclerView: bind writes the file name and extension into two
 * text views, and clicks on the row or its remove button pass the holder's position to optional
 * callbacks.
 */
package com.syvinor.shake.internal

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvinor.shake.R
import com.syvinor.shake.internal.domain.models.Attachment
import com.syvinor.shake.internal.utils.setDebouncedOnClickListener

internal class AttachmentViewHolder(
    itemView: View,
    private val onItemClick: ((Int) -> Unit)?,
    private val onRemoveClick: ((Int) -> Unit)?
) : RecyclerView.ViewHolder(itemView) {

    private val removeButton: RelativeLayout = itemView.findViewById(R.id.shake_sdk_remove_file)
    private val fileNameView: TextView = itemView.findViewById(R.id.shake_sdk_attachment_file_name)
    private val fileExtView: TextView = itemView.findViewById(R.id.shake_sdk_attachment_file_ext)

    init {
        // The position is read when the click fires, not at bind, so later moves are reflected; a
        // null callback makes the click do nothing.
        itemView.setDebouncedOnClickListener { onItemClick?.invoke(adapterPosition) }
        removeButton.setDebouncedOnClickListener { onRemoveClick?.invoke(adapterPosition) }
    }

    fun bind(attachment: Attachment) {
        fileNameView.text = attachment.fileName
        fileExtView.text = attachment.fileExt
    }
}
