/*
 * Shows a ticket's chat as a list. ChatSenderMapper turns this user's messages into ChatBubbleItem
 * rows (type 12), ChatRecipientMapper turns the others' into TextWithTimeComponent rows (type 13),
 * and ChatAdapter inflates the matching layout for each type. Both mappers use the message id's
 * hash as componentId, so DiffUtil keeps each message on the same row when the list is rebuilt.
 */
package com.syvinor.shake.internal

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvinor.shake.R
import com.syvinor.shake.internal.domain.models.ChatMessage
import com.syvinor.shake.internal.utils.TimeFormatter

/** The chat list: this user's messages as sender bubbles (12), the others' as recipient rows (13). */
internal class ChatAdapter : BaseComponentAdapter() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComponentViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than 12 or 13 throws, so every row in this list must come from one
        // of the two mappers.
        return when (viewType) {
            12 -> ChatBubbleViewHolder(inflater.inflate(R.layout.shake_sdk_chat_bubble_sender, parent, false))
            13 -> TextWithTimeViewHolder(inflater.inflate(R.layout.shake_sdk_chat_bubble_recipient, parent, false))
            else -> throw RuntimeException("Component not found")
        }
    }

    override fun onBindViewHolder(holder: ComponentViewHolder, position: Int) {
        // Each holder was created for its item's own view type, so the cast in each branch matches
        // the item at that position.
        when (holder) {
            is ChatBubbleViewHolder -> holder.component = getItem(position) as ChatBubbleItem
            is TextWithTimeViewHolder -> holder.component = getItem(position) as TextWithTimeComponent
        }
        holder.bind()
    }
}

internal class TextWithTimeViewHolder(itemView: View) : ComponentViewHolder(itemView) {
    private val text: TextView = itemView.findViewById(R.id.shake_sdk_chat_bubble_recipient_text)
    private val time: TextView = itemView.findViewById(R.id.shake_sdk_chat_bubble_recipient_time)

    lateinit var component: TextWithTimeComponent

    override fun bind() {
        text.text = component.text
        time.text = component.time
        // The time line heads each group of the operator's messages; the latest one is in bold.
        time.visibility = if (component.expanded) View.VISIBLE else View.GONE
        text.setTypeface(null, if (component.highlighted) Typeface.BOLD else Typeface.NORMAL)
    }
}

/** A message this user sent; ChatViewModel sets its colour, group start and tail after mapping. */
internal class ChatBubbleItem(
    val messageId: String,
    val message: CharSequence,
    val timestamp: Long,
    val isError: Boolean,
    val onPressed: (String) -> Unit,
) : BaseComponent(messageId.hashCode()) {
    /**
     * Stays 0 until ChatViewModel sets it; isFirst and showTime also start false.
     */
    var backgroundColor = 0
    var isFirst = false
    var showTime = false

    override val viewType: Int get() = 12
    override val senderType: Int? get() = 1
}

/**
 * onRetry becomes the bubble's onPressed, which receives the message id.
 */
internal class ChatSenderMapper {
    fun map(message: ChatMessage, onRetry: (String) -> Unit): BaseComponent =
        ChatBubbleItem(message.id, message.message, message.timestamp, message.isError, onRetry)
}

internal class ChatRecipientMapper {
    fun map(message: ChatMessage): BaseComponent = TextWithTimeComponent(
        message.message, TimeFormatter.format(message.timestamp).toString(), componentId = message.id.hashCode()
    )
}
