/*
 * Checks that a stroke and a blur drawn on a report image are kept in the new ticket's attachment.
 * The test writes a blank 200x300 JPEG and opens the report flow with it. It taps the image cell
 * to reach TicketMarkFragment, then drags once in the default tool and once after picking blur.
 * Submitting returns to NewTicketFragment. The attachment is then read from the NewTicketViewModel
 * held by the SDK's ViewModelStoreOwner. It must have one drawing, one blur and a new, non-empty
 * editing file.
 */
package com.syvinor.shake

import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.syvinor.shake.internal.ImageCellViewHolder
import com.syvinor.shake.internal.ItemsViewHolder
import com.syvinor.shake.internal.NewTicketFragment
import com.syvinor.shake.internal.NewTicketViewModel
import com.syvinor.shake.internal.ServiceLocator
import com.syvinor.shake.internal.TicketMarkFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MarkTest {

    /**
     * Sends a down, one move and an up at 0, 10 and 20 ms. For example, 20,20 to 80,90 passes
     * through 50,55.
     */
    private fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0))
    }

    @Test
    fun strokeAndBlurAreKeptInTheAttachment() {
        val app = startShake()
        val image = File(app.filesDir, "screen.jpg")
        // An empty ARGB bitmap saved at JPEG quality 90 gives a real image file to mark.
        image.outputStream().use { Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val host = hostActivity()
        Shake.showReport(image.path, "")
        val sdk = openSdk(host)
        ShadowDialog.getLatestDialog()?.dismiss()
        val list = sdk.findViewById<RecyclerView>(R.id.shake_sdk_recycler_ui)
        (list.holders<ItemsViewHolder>().single().itemView as RecyclerView)
            .holders<ImageCellViewHolder>().single().itemView.performClick()
        waitUntil("marking screen") { sdk.supportFragmentManager.findFragmentById(android.R.id.content) is TicketMarkFragment }

        val container = sdk.findViewById<View>(R.id.shake_sdk_screenshot_container)
        // The container must have a size before the drags, or the touch points would fall outside
        // it.
        waitUntil("laid out image") { container.width > 0 }
        drag(container, 20f, 20f, 80f, 90f)
        // Switching to the blur tool makes the second drag a blur instead of a stroke.
        sdk.findViewById<View>(R.id.shake_sdk_tools_blur).performClick()
        drag(container, 30f, 40f, 120f, 140f)
        sdk.findViewById<View>(R.id.shake_sdk_submit_button).performClick()
        waitUntil("new ticket again") { sdk.supportFragmentManager.findFragmentById(android.R.id.content) is NewTicketFragment }

        // ViewModelProvider returns the instance already stored in that owner under the class key,
        // so the factory matters only if none exists.
        val viewModel = ViewModelProvider(ServiceLocator.viewModelStoreOwner()!!, ViewModelProvider.NewInstanceFactory())[NewTicketViewModel::class.java]
        val attachment = viewModel.attachments.single()
        assertEquals(1, attachment.drawings.size)
        assertEquals(1, attachment.blurs.size)
        assertNotEquals(image.path, attachment.editingFile)
        // The edited image is written to its own file, which must differ from the source path and
        // hold data.
        assertTrue(File(attachment.editingFile!!).length() > 0)
    }
}
