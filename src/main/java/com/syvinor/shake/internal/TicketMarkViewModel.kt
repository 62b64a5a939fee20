/*
 * Holds the marking screen's state. That is the attachment being marked, published through
 * attachmentLiveData, and the chosen palette index, which is read from Preferences on creation and
 * written back by selectPalette. saveMarks stores copies of the drawings and blurs on the
 * attachment. saveScreenshot saves the rendered bitmap and points the attachment's editingFile at
 * it. Both save methods do nothing while no attachment is set.
 */
package com.syvinor.shake.internal

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syvinor.shake.internal.domain.models.Attachment
import com.syvinor.shake.internal.domain.models.Blur
import com.syvinor.shake.internal.domain.models.Drawing
import com.syvinor.shake.internal.utils.ImageSaver
import com.syvinor.shake.internal.utils.Preferences
import java.io.File

/** The attachment being marked, and the palette colour, which is kept across openings. */
internal class TicketMarkViewModel(application: Application) : AndroidViewModel(application) {
    private val attachment = MutableLiveData<Attachment?>()
    val attachmentLiveData: LiveData<Attachment?> = attachment
    /**
     * Starts at index 0 when nothing has been saved yet.
     */
    private val paletteIndex = MutableLiveData<Int?>(Preferences.getInt(application, PALETTE_INDEX_KEY, 0))
    val paletteIndexLiveData: LiveData<Int?> = paletteIndex

    fun setAttachment(attachment: Attachment?) {
        this.attachment.value = attachment
    }

    fun selectPalette(index: Int) {
        // Persisted so the next TicketMarkViewModel starts with this index.
        Preferences.setInt(getApplication(), PALETTE_INDEX_KEY, index)
        paletteIndex.value = index
    }

    /** Copies, so later changes on the screen don't reach the attachment. */
    fun saveMarks(drawings: List<Drawing>, blurs: List<Blur>) {
        attachment.value?.let {
            it.drawings = drawings.toList()
            it.blurs = blurs.toList()
        }
    }

    /** The marked image becomes the attachment's editing file; the original stays for re-marking. */
    fun saveScreenshot(bitmap: Bitmap) {
        val attachment = attachment.value ?: return
        val path = ServiceLocator.filesProvider().screenshotPath()
        ImageSaver.save(bitmap, File(path), 90)
        // Changes a field of the attachment rather than the LiveData's value, so
        // attachmentLiveData observers are not notified. ReportRepository uses this file in place
        // of originalFile when uploading.
        attachment.editingFile = path
    }

    private companion object {
        const val PALETTE_INDEX_KEY = "shake_sdk_mark_palette_index"
    }
}

internal class TicketMarkViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(TicketMarkViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return TicketMarkViewModel(application) as T
        }
        // Reached for any class this factory cannot build.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
