/*
 * Wraps an Attachment as an AttachmentItem whose equality and hash code depend only on that
 * attachment, ignoring id and viewType.
 */
package com.syvinor.shake.internal

import com.syvinor.shake.internal.domain.models.Attachment

internal class FilesVideoItem(id: String, val attachment: Attachment, viewType: Int = 2) :
    AttachmentItem(id, viewType) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same class, so subclass instances are never equal.
        if (javaClass != other?.javaClass) return false

        other as FilesVideoItem

        if (attachment != other.attachment) return false

        return true
    }

    override fun hashCode(): Int {
        return attachment.hashCode()
    }
}
