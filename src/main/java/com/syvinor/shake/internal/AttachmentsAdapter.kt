package com.syvinor.shake.internal

import android.graphics.BitmapFactory
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.syvinor.shake.R
import com.syvinor.shake.internal.domain.models.Attachment
import com.syvinor.shake.internal.utils.SimpleTextWatcher
import com.syvinor.shake.internal.utils.setDebouncedOnClickListener

/** The rows of the new-ticket screen. */
internal class AttachmentsAdapter : BaseComponentAdapter() {

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The list is rebuilt on every keystroke: a change animation would bind a fresh holder
        // and take the focus away from the field being typed in.
        (recyclerView.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComponentViewHolder {
        val inflate = { layout: Int -> LayoutInflater.from(parent.context).inflate(layout, parent, false) }
        return when (viewType) {
            1 -> TextInputViewHolder(inflate(R.layout.shake_sdk_component_text_input))
            2 -> ChoiceRowViewHolder(inflate(R.layout.shake_sdk_component_choice))
            3 -> LogoViewHolder(inflate(R.layout.shake_sdk_component_logo))
            4 -> ItemsViewHolder(inflate(R.layout.shake_sdk_component_items))
            5 -> OptionViewHolder(inflate(R.layout.shake_sdk_component_option))
            11 -> HeadingViewHolder(inflate(R.layout.shake_sdk_component_heading))
            else -> throw RuntimeException("Component not found")
        }
    }

    override fun onBindViewHolder(holder: ComponentViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is TextComponent -> (holder as TextInputViewHolder).component = item
            is ChoiceRow -> (holder as ChoiceRowViewHolder).component = item
            is LogoItem -> (holder as LogoViewHolder).component = item
            is ItemsComponent -> (holder as ItemsViewHolder).component = item
            is InspectButtonItem -> (holder as OptionViewHolder).component = item
            is HeaderItem -> (holder as HeadingViewHolder).component = item
        }
        holder.bind()
    }
}

/** The feedback-type row: its title and the selected type's title; a tap opens the picker. */
internal class ChoiceRowViewHolder(itemView: View) : ComponentViewHolder(itemView) {
    lateinit var component: ChoiceRow
    private val titleView: TextView = itemView.findViewById(R.id.shake_sdk_choice_title)
    private val valueView: TextView = itemView.findViewById(R.id.shake_sdk_choice_value)

    init {
        itemView.setDebouncedOnClickListener { component.onPressed() }
    }

    override fun bind() {
        titleView.setText(component.title)
        // selectedIndex carries the selected type's id.
        val item = component.items.firstOrNull { it.id == component.selectedIndex }
        valueView.text = item?.title
            ?: item?.titleRes?.takeIf { it != 0 }?.let { itemView.context.getString(it) }
    }
}

/**
 * A titled input field. The screen is rebuilt on every keystroke, so the text is set only when it
 * differs and the field is not being edited, which keeps the cursor where the user put it.
 */
internal class TextInputViewHolder(itemView: View) : ComponentViewHolder(itemView) {
    lateinit var component: TextComponent
    private val titleView: TextView = itemView.findViewById(R.id.shake_sdk_text_title)
    private val input: EditText = itemView.findViewById(R.id.shake_sdk_text_input)
    private val errorView: TextView = itemView.findViewById(R.id.shake_sdk_text_error)
    private var settingText = false

    init {
        input.addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!settingText) component.onTextChanged?.invoke(s.toString())
            }
        })
    }

    override fun bind() {
        val c = component
        titleView.setText(c.id)
        input.setHint(c.id)
        // A type without a class (a bare variation) gets the text class, so a keyboard shows.
        val type = if (c.inputType and InputType.TYPE_MASK_CLASS == 0) c.inputType or InputType.TYPE_CLASS_TEXT else c.inputType
        // Setting the type restarts the keyboard, so it is set only when it changes; the text it
        // sets again is no edit.
        settingText = true
        if (input.inputType != type) input.inputType = type
        settingText = false
        input.minLines = c.minLines
        input.maxLines = if (c.maxLines < c.minLines) Int.MAX_VALUE else c.maxLines
        if (!input.hasFocus() && input.text.toString() != c.text) {
            settingText = true
            input.setText(c.text)
            input.setSelection(c.text.length)
            settingText = false
        }
        val error = c.errorMessage?.takeIf { c.validator?.invoke(input.text.toString()) == false }
        errorView.isVisible = error != null
        error?.let(errorView::setText)
    }
}

/** The attachments grid: a cell per file and a trailing add cell. */
internal class ItemsViewHolder(itemView: View) : ComponentViewHolder(itemView) {
    lateinit var component: ItemsComponent
    private val adapter = AttachmentGridAdapter { component }

    init {
        val grid = itemView as RecyclerView
        grid.layoutManager = GridLayoutManager(itemView.context, 4)
        grid.adapter = adapter
    }

    override fun bind() = adapter.submit(component.items)
}

/** The cells of ItemsComponent. A cell's position is its index in the ticket's attachments. */
internal class AttachmentGridAdapter(private val component: () -> ItemsComponent) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<AttachmentItem> = emptyList()

    /** Redraws only when the cells changed, so video previews do not restart on every keystroke. */
    fun submit(value: List<AttachmentItem>) {
        if (value != items) {
            items = value
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = items[position].viewType

    /** A click that arrives while its cell is being removed (NO_POSITION) is dropped. */
    private fun call(action: ItemsComponent.() -> ((Int) -> Unit)?): (Int) -> Unit =
        { i -> if (i >= 0) component().action()?.invoke(i) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflate = { layout: Int -> LayoutInflater.from(parent.context).inflate(layout, parent, false) }
        val remove = call { onRemove }
        return when (viewType) {
            1 -> ImageCellViewHolder(inflate(R.layout.shake_sdk_item_attachment_image), call { onSelect }, remove)
            2 -> VideoAttachmentViewHolder(inflate(R.layout.shake_sdk_item_attachment_video), call { onOpen }, remove)
            3 -> AttachmentViewHolder(inflate(R.layout.shake_sdk_item_attachment_file), call { onOpenFile }, remove)
            else -> object : RecyclerView.ViewHolder(inflate(R.layout.shake_sdk_item_attachment_add)) {}.apply {
                itemView.setDebouncedOnClickListener { component().onEmptyAction?.invoke() }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is FilesImageItem -> (holder as ImageCellViewHolder).bind(item.attachment)
            is FilesVideoItem -> (holder as VideoAttachmentViewHolder).showAttachment(item.attachment)
            is FilesOtherItem -> (holder as AttachmentViewHolder).bind(item.attachment)
        }
    }
}

/** An image cell: a thumbnail of the marked copy, or of the original while it is unmarked. */
internal class ImageCellViewHolder(itemView: View, onItemClick: (Int) -> Unit, onRemoveClick: (Int) -> Unit) :
    RecyclerView.ViewHolder(itemView) {
    private val preview: ImageView = itemView.findViewById(R.id.shake_sdk_image_preview)

    init {
        itemView.setDebouncedOnClickListener { onItemClick(adapterPosition) }
        itemView.findViewById<View>(R.id.shake_sdk_remove_file).setDebouncedOnClickListener { onRemoveClick(adapterPosition) }
    }

    fun bind(attachment: Attachment) {
        // A quarter of the size is plenty for a cell and keeps big screenshots out of memory.
        val options = BitmapFactory.Options().apply { inSampleSize = 4 }
        preview.setImageBitmap(BitmapFactory.decodeFile(attachment.editingFile ?: attachment.originalFile, options))
    }
}
