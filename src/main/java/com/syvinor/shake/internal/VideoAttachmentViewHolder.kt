/*
 * Shows one video attachment in a list as a looping preview that starts by itself. Item and remove
 * clicks are reported by adapter position. Playback is started on every layout change of the
 * preview, and looping is turned on once the player is prepared.
 */
package com.syvinor.shake.internal

import android.media.MediaPlayer
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.syvinor.shake.R
import com.syvinor.shake.internal.domain.models.Attachment
import com.syvinor.shake.internal.utils.setDebouncedOnClickListener
import com.syvinor.shake.internal.view.ScalingVideoView

internal class VideoAttachmentViewHolder(
    itemView: View,
    private val onItemClick: ((position: Int) -> Unit)?,
    private val onRemoveClick: ((position: Int) -> Unit)?
) : RecyclerView.ViewHolder(itemView) {

    private val removeButton: RelativeLayout = itemView.findViewById(R.id.shake_sdk_remove_file)
    private val videoPreview: ScalingVideoView = itemView.findViewById(R.id.shake_sdk_video_preview)

    init {
        // The position is read when the click happens, so it follows later moves; it may be
        // RecyclerView.NO_POSITION while the item is being changed.
        itemView.setDebouncedOnClickListener { onItemClick?.invoke(adapterPosition) }
        removeButton.setDebouncedOnClickListener { onRemoveClick?.invoke(adapterPosition) }

        videoPreview.setOnPreparedListener { enableLooping(it) }
        videoPreview.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> playVideo() }
    }

    private fun enableLooping(mediaPlayer: MediaPlayer) {
        mediaPlayer.isLooping = true
    }

    private fun playVideo() {
        // start() runs again on every layout change, so a failed attempt can succeed later.
        try {
            videoPreview.start()
        } catch (_: Exception) {
            // Playback errors are ignored
        }
    }

    fun showAttachment(attachment: Attachment) {
        try {
            videoPreview.setVideoPath(attachment.editingFile)
        } catch (_: Exception) {
            // Errors while setting the video path are ignored
        }
    }
}
