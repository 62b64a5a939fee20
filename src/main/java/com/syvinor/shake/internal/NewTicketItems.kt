package com.syvinor.shake.internal

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** The new-ticket row that opens the activity history; shown by OptionViewHolder. */
internal class InspectButtonItem(
    @StringRes val title: Int,
    val onPressed: () -> Unit
) : BaseComponent() {
    override val viewType: Int get() = 5
}

/** One cell of the attachments grid; viewType picks the cell (1 image, 2 video, 3 file, 4 add). */
internal open class AttachmentItem(val id: String = "", val viewType: Int = 0)

/** The trailing "+" cell. All of them are equal, so a rebuilt list with the same files is unchanged. */
internal class AddAttachmentItem : AttachmentItem(viewType = 4) {
    override fun equals(other: Any?) = other is AddAttachmentItem
    override fun hashCode() = viewType
}

/** A feedback type as the picker shows it: title, when set, wins over titleRes. */
internal class FeedbackTypeItem(
    val id: Int,
    @DrawableRes val iconRes: Int,
    val title: String?,
    @StringRes val titleRes: Int,
    val tag: String
)

/** A row of OptionsDialog; an icon of 0 shows none. */
internal class OptionItem(val id: Int, val title: String, @DrawableRes val icon: Int) {
    override fun toString() = title
}
