/*
 * Tests the new-ticket screen through its views: a full submit whose multipart upload is parsed on
 * the server side, black masking of private views in the screenshot, and the rules that enable the
 * submit button. Small extension helpers find the form list, a text input by row, the screenshot
 * grid and the submit button. Each helper lays the list out through holders(), so its rows exist
 * when it is read. openNewTicket waits for the stored user before the screen opens and dismisses
 * any dialog the screen shows first.
 */
package com.syvinor.shake

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.syvinor.shake.internal.ChoiceRowViewHolder
import com.syvinor.shake.internal.ImageCellViewHolder
import com.syvinor.shake.internal.ItemsViewHolder
import com.syvinor.shake.internal.ServiceLocator
import com.syvinor.shake.internal.TextInputViewHolder
import com.syvinor.shake.ui.ShakeActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NewTicketTest {

    private fun ShakeActivity.list() = findViewById<RecyclerView>(R.id.shake_sdk_recycler_ui)
    /**
     * Row 0 is used as the description field and row 1 as the email field in every test here.
     */
    private fun ShakeActivity.input(row: Int) =
        list().holders<TextInputViewHolder>()[row].itemView.findViewById<EditText>(R.id.shake_sdk_text_input)
    /**
     * The single ItemsViewHolder's itemView is itself a RecyclerView, and its cells are the
     * attached images.
     */
    private fun ShakeActivity.grid() = list().holders<ItemsViewHolder>().single().itemView as RecyclerView
    private fun ShakeActivity.submit() = findViewById<View>(R.id.shake_sdk_submit_button)

    private fun openNewTicket(): ShakeActivity {
        startShake()
        // Waits for the user stored after registration, so the screen opens for a known user.
        waitUntil("user") { ServiceLocator.userRepository().getUser() != null }
        val host = hostActivity()
        Shake.showNewTicket()
        return openSdk(host).also { ShadowDialog.getLatestDialog()?.dismiss() }
    }

    @Test
    fun ticketWithTypeAndScreenshotReachesTheServer() {
        val sdk = openNewTicket()
        // One image cell means the screenshot taken on opening is attached.
        waitUntil("screenshot cell") { sdk.grid().holders<ImageCellViewHolder>().size == 1 }
        sdk.input(0).setText("The app crashes on save")
        sdk.input(1).setText("ann@example.com")
        sdk.list().holders<ChoiceRowViewHolder>().single().itemView.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        waitUntil("picked type") {
            sdk.list().holders<ChoiceRowViewHolder>().single().itemView
                .findViewById<TextView>(R.id.shake_sdk_choice_value).text == "Suggestion"
        }
        sdk.submit().performClick()

        waitUntil("report upload") { TestServer.requests("POST /api/reports").isNotEmpty() }
        val body = TestServer.requests("POST /api/reports").single().body.readUtf8()
        fun field(name: String) =
            Regex("name=\"$name\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r]*)\r\n").find(body)?.groupValues?.get(1)
        assertEquals("The app crashes on save", field("description"))
        assertEquals("ann@example.com", field("email"))
        assertEquals("1", field("feedback_type_id"))
        // The screenshot must travel as a files part with a .jpg file name.
        assertTrue(Regex("name=\"files\"; filename=\"[^\"]+\\.jpg\"").containsMatchIn(body))
        assertTrue(sdk.isFinishing)
        // The default reports route answers 200, so the report leaves the pending list.
        waitUntil("no longer pending") {
            runBlocking { ServiceLocator.observePendingTicketsUseCase().execute().first() }.isEmpty()
        }

        val host = hostActivity()
        Shake.showNewTicket()
        val again = openSdk(host)
        waitUntil("screen") { again.list().holders<TextInputViewHolder>().size == 2 }
        // Reopening the screen fills in the email from the last submit, but the submit button
        // starts disabled again.
        assertEquals("ann@example.com", again.input(1).text.toString())
        assertFalse(again.submit().isEnabled)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun privateViewsAreBlackInTheScreenshot() {
        startShake()
        val host = hostActivity()
        val open = View(host).apply { setBackgroundColor(Color.RED) }
        val secret = View(host).apply { setBackgroundColor(Color.RED) }
        host.setContentView(LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            addView(open, LinearLayout.LayoutParams(200, 200))
            addView(secret, LinearLayout.LayoutParams(200, 200))
        })
        // Waits until the private view has its 200x200 size before it is registered.
        waitUntil("host laid out") { secret.width == 200 }
        Shake.addPrivateView(secret)

        Shake.showNewTicket()
        openSdk(host)

        val shot = BitmapFactory.decodeFile(ServiceLocator.reportStorage()!!.screenshot)
        // Reads the pixel at the centre of a 200x200 view, 100 px right and 100 px down from its
        // top-left corner in the window.
        val at = { v: View -> IntArray(2).also(v::getLocationInWindow).let { shot.getPixel(it[0] + 100, it[1] + 100) } }
        assertTrue(Color.red(at(open)) > 200)
        // The open view keeps its red, and the private one is blacked out in the screenshot.
        assertTrue(Color.red(at(secret)) < 50)
    }

    @Test
    fun submitNeedsADescriptionAndAValidOrBlankEmail() {
        val sdk = openNewTicket()
        waitUntil("screen") { sdk.list().holders<TextInputViewHolder>().size == 2 }
        // With an empty description, the submit button starts disabled.
        assertFalse(sdk.submit().isEnabled)

        sdk.input(0).setText("Broken")
        waitUntil("enabled") { sdk.submit().isEnabled }
        // An email that does not validate disables submit; clearing it enables submit again, so a
        // blank email is allowed.
        sdk.input(1).setText("not-an-email")
        waitUntil("disabled") { !sdk.submit().isEnabled }
        // The list's rows are diffed off the main thread, so the error may show after the button.
        val error = { sdk.list().holders<TextInputViewHolder>()[1].itemView.findViewById<TextView>(R.id.shake_sdk_text_error) }
        waitUntil("email error") { error().visibility == View.VISIBLE }
        assertEquals(sdk.getString(R.string.shake_sdk_new_ticket_email_error), error().text.toString())
        sdk.input(1).setText("")
        waitUntil("enabled again") { sdk.submit().isEnabled }
        // A description of only spaces counts as blank.
        sdk.input(0).setText("   ")
        waitUntil("blank description") { !sdk.submit().isEnabled }
    }
}
