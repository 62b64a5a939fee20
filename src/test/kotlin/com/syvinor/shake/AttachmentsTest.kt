package com.syvinor.shake

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.syvinor.shake.internal.AttachmentViewHolder
import com.syvinor.shake.internal.VideoAttachmentViewHolder
import com.syvinor.shake.internal.ImageCellViewHolder
import com.syvinor.shake.internal.ItemsViewHolder
import com.syvinor.shake.internal.NewTicketFragment
import com.syvinor.shake.internal.shake.recording.ScreenRecordingService
import com.syvinor.shake.ui.ShakeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AttachmentsTest {

    private lateinit var sdk: ShakeActivity
    private lateinit var controller: ActivityController<ShakeActivity>

    private fun openNewTicket() {
        val app = startShake()
        val intent = Intent(app, ShakeActivity::class.java).putExtra("shakeScreen", 1)
        controller = Robolectric.buildActivity(ShakeActivity::class.java, intent).setup()
        sdk = controller.get()
        // Any dialog already showing after start is dismissed, so the checks of the latest dialog
        // see only the ones the tests cause.
        ShadowDialog.getLatestDialog()?.dismiss()
    }

    private fun grid() = sdk.findViewById<RecyclerView>(R.id.shake_sdk_recycler_ui)
        .holders<ItemsViewHolder>().single().itemView as RecyclerView

    /** The picker's answer, as the file picker hands a file back to the new-ticket screen. */
    private fun pick(uri: Uri) {
        val fragment = sdk.supportFragmentManager.findFragmentById(android.R.id.content) as NewTicketFragment
        // A successful result under request code 1, with the picked URI as its data.
        fragment.onActivityResult(1, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun serve(name: String, bytes: Int): Uri = Uri.parse("content://test.files/$name").also {
        // The content is a stream of the given length, so only its size matters.
        shadowOf(sdk.contentResolver).registerInputStream(it, ByteArray(bytes).inputStream())
    }

    @Test
    fun pickedFileShowsInTheGridAndItsRemoveButtonTakesItOut() {
        openNewTicket()

        pick(serve("notes.txt", 12))

        waitUntil("file cell") { grid().holders<AttachmentViewHolder>().size == 1 }
        val cell = grid().holders<AttachmentViewHolder>().single().itemView
        // The cell shows the picked name and its extension in separate views.
        assertEquals("notes.txt", cell.findViewById<TextView>(R.id.shake_sdk_attachment_file_name).text.toString())
        assertEquals("txt", cell.findViewById<TextView>(R.id.shake_sdk_attachment_file_ext).text.toString())
        cell.performClick()
        val viewer = shadowOf(sdk).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        // Opening a cell starts a viewer on a URI under the SDK's FileProvider authority and a
        // shake_files path.
        assertEquals("content://com.syvinor.shake.fileprovider", viewer.data.toString().substringBeforeLast("/shake_files/"))
        cell.findViewById<android.view.View>(R.id.shake_sdk_remove_file).performClick()
        waitUntil("removal") { grid().holders<AttachmentViewHolder>().isEmpty() }
    }

    @Test
    fun filesOfTenMegabytesAndAnEleventhFileAreRefused() {
        openNewTicket()
        val big = serve("big.bin", 1)
        // A cursor that reports 12 MB for every column makes the size query exceed the 10 MB
        // limit, even though the served stream holds a single byte.
        shadowOf(sdk.contentResolver).setCursor(big, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun isNull(columnIndex: Int) = false
            override fun getLong(columnIndex: Int) = 12L * 1024 * 1024
            override fun close() = Unit
        })
        pick(big)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(sdk.getString(R.string.shake_sdk_dialog_attachments_size_limit_title), dialogTitle())
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!
        assertEquals("You can add up to 10 files of at most 10 MB each.", message.text.toString())
        // The oversized file is refused without adding a cell.
        assertTrue(grid().holders<AttachmentViewHolder>().isEmpty())

        // Ten one-byte files fill the grid up to the limit.
        repeat(10) { pick(serve("f$it.txt", 1)) }
        waitUntil("ten files") { grid().holders<AttachmentViewHolder>().size == 10 }
        layout(grid())
        // Clicking the child after the ten file cells must now raise the count-limit dialog.
        grid().getChildAt(10).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(sdk.getString(R.string.shake_sdk_dialog_attachments_num_limit_title), dialogTitle())
    }

    @Test
    @Config(shadows = [RecordingEncoderShadow::class])
    fun grabbedScreenshotAndScreenRecordingAreAdded() {
        openNewTicket()
        hostActivity()
        layout(grid())
        // Item 0 of the dialog opened by the first grid child is expected to add a screenshot
        // cell.
        grid().getChildAt(0).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        waitUntil("screenshot cell") { grid().holders<ImageCellViewHolder>().size == 1 }

        layout(grid())
        grid().getChildAt(1).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val consent = shadowOf(sdk).nextStartedActivityForResult
        shadowOf(sdk).receiveResult(consent.intent, Activity.RESULT_OK, screenCaptureConsent())
        // Granted consent moves the task to the back, as ShakeActivity.onActivityResult does while
        // recording.
        assertTrue(shadowOf(sdk).isTaskMovedToBack)
        // The system runs the foreground service that the recording starts; it starts the projection.
        val service = shadowOf(sdk.application).nextStartedService
        Robolectric.buildService(ScreenRecordingService::class.java, service).create().startCommand(0, 1)

        // Restarting the activity stands for coming back from the host app, which stops the
        // recording and should add the video cell.
        controller.pause().stop().restart().start().resume()
        waitUntil("video cell") { grid().holders<VideoAttachmentViewHolder>().size == 1 }
    }

    private fun dialogTitle(): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Reads the title from AppCompat's alertTitle view after checking that the dialog is still
        // showing.
        return dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    }
}
