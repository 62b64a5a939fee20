/*
 * Turns a file path or a picked content Uri into an Attachment, classed as image, video or other
 * by its MIME type. Paths get a fixed type. Picked content is first copied into the SDK's folder
 * and then typed by the content resolver.
 */
package com.syvinor.shake.internal

import android.content.Context
import android.net.Uri
import com.syvinor.shake.internal.domain.models.Attachment
import com.syvinor.shake.internal.utils.Logger
import com.syvinor.shake.internal.utils.UriUtils
import java.io.File

/** Makes attachments of the report's files and of picked content; null when there is no file. */
internal class AttachmentsBuilder(private val context: Context, private val filesProvider: FilesProvider) {

    fun fromPath(path: String): Attachment? = build(path, "image/jpeg")

    fun fromVideoPath(path: String): Attachment? = build(path, "video/mp4")

    /** Copies the content into the SDK's folder, so it stays readable after the picker's grant ends. */
    fun fromUri(uri: Uri): Attachment? = try {
        val name = UriUtils.getFileName(context, uri)
        // The new file keeps the picked name's extension, e.g. "notes.pdf" gives a .pdf file, and
        // a name without a dot falls back to "bin".
        val file = filesProvider.newFile(name.substringAfterLast('.', "").ifEmpty { "bin" })
        context.contentResolver.openInputStream(uri)!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        build(file.path, context.contentResolver.getType(uri), name)
    } catch (e: Exception) {
        Logger.error("Failed to attach $uri", e)
        null
    }

    private fun build(path: String, mimeType: String?, name: String = File(path).name): Attachment? {
        // A missing path or a directory yields null rather than an attachment.
        if (!File(path).isFile) return null
        val isImage = mimeType?.startsWith("image/") == true
        val isVideo = mimeType?.startsWith("video/") == true
        // editingFile starts out as the original file, and a null MIME type marks the file as
        // other.
        return Attachment(
            fileName = name,
            fileExt = name.substringAfterLast('.', ""),
            originalFile = path,
            editingFile = path,
            mimeType = mimeType,
            isVideo = isVideo,
            isImage = isImage,
            isOther = !isImage && !isVideo
        )
    }
}
