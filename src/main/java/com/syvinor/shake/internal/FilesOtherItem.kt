/*
 * A list item for one Attachment, with view type 3 by default.
 */
package com.syvinor.shake.internal

import com.syvinor.shake.internal.domain.models.Attachment

internal class FilesOtherItem(
    id: String,
    val attachment: Attachment,
    viewType: Int = 3
) : AttachmentItem(id, viewType) {

    /**
     * Only attachment is compared, and id is ignored, so items with equal attachments are equal.
     * The runtime class must also match exactly.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FilesOtherItem

        if (attachment != other.attachment) return false

        return true
    }

    override fun hashCode(): Int {
        return attachment.hashCode()
    }
}
