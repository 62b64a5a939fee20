/*
 * Renders one chat message bubble from a ChatBubbleItem. The caller sets component, then bind
 * fills in the background color, text, timestamp, error views and corner shape. Taps are
 * debounced, and they reach the item's onPressed with its messageId only while isError is true.
 */
package com.syvinor.shake.internal

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.shape.CornerFamily
import com.syvinor.shake.R
import com.syvinor.shake.internal.utils.TimeFormatter
import com.syvinor.shake.internal.utils.setDebouncedOnClickListener

internal class ChatBubbleViewHolder(itemView: View) : ComponentViewHolder(itemView) {

    private val bubbleCard: MaterialCardView =
        itemView.findViewById(R.id.shake_sdk_chat_bubble_sender_bg)
    private val messageText: TextView =
        itemView.findViewById(R.id.shake_sdk_chat_bubble_sender_text)
    private val timeText: TextView =
        itemView.findViewById(R.id.shake_sdk_chat_bubble_sender_time)
    private val errorText: TextView =
        itemView.findViewById(R.id.shake_sdk_chat_bubble_sender_error)
    private val errorIcon: ImageView =
        itemView.findViewById(R.id.shake_sdk_chat_bubble_sender_error_icon)

    /**
     * Must be assigned before bind is called, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var component: ChatBubbleItem

    override fun bind() {
        // The listener is set again on every bind and reads component only when tapped, so a
        // recycled holder acts on the item it was bound to last.
        itemView.setDebouncedOnClickListener {
            if (component.isError) {
                component.onPressed(component.messageId)
            }
        }

        bubbleCard.setCardBackgroundColor(component.backgroundColor)
        messageText.text = component.message
        timeText.text = TimeFormatter.format(component.timestamp)

        // The error state hides the time even when showTime is true. Every branch sets all three
        // views, because a recycled holder still has the visibility of its previous item.
        if (component.isError) {
            timeText.visibility = View.GONE
            errorText.visibility = View.VISIBLE
            errorIcon.visibility = View.VISIBLE
        } else {
            if (component.showTime) {
                timeText.visibility = View.VISIBLE
            } else {
                timeText.visibility = View.GONE
            }
            errorText.visibility = View.GONE
            errorIcon.visibility = View.GONE
        }

        // Read from resources on each bind, as a pixel value for the current display.
        val cornerRadius = itemView.context.resources.getDimension(
            R.dimen.shake_sdk_chat_bubble_corner_radius
        )

        // Starts from the card's current shape. Only the top-right corner differs: cornerRadius
        // when isFirst, 0 otherwise.
        val shapeBuilder = if (component.isFirst) {
            bubbleCard.shapeAppearanceModel.toBuilder()
                .setTopLeftCorner(CornerFamily.ROUNDED, cornerRadius)
                .setTopRightCorner(CornerFamily.ROUNDED, cornerRadius)
        } else {
            bubbleCard.shapeAppearanceModel.toBuilder()
                .setTopLeftCorner(CornerFamily.ROUNDED, cornerRadius)
                .setTopRightCorner(CornerFamily.ROUNDED, 0f)
        }

        // These two calls get the same values for every bubble, 0 and cornerRadius, so only the
        // top-right corner varies between items.
        bubbleCard.shapeAppearanceModel = shapeBuilder
            .setBottomRightCorner(CornerFamily.ROUNDED, 0f)
            .setBottomLeftCorner(CornerFamily.ROUNDED, cornerRadius)
            .build()
    }
}
