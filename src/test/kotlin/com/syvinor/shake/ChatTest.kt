/*
 * Drives the chat screen for ticket t1 against the local server that startShake sets up. The test
 * waits until both tickets from TICKETS are stored, opens ShakeActivity straight on the chat
 * through intent extras, and checks the message rows and title, the read receipt, the send button
 * for blank and real text, and the body of the posted message. Last, it detaches the chat's
 * fragment and checks that the adapter has no observers left.
 */
package com.syvinor.shake

import android.content.Intent
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvinor.shake.internal.ChatBubbleViewHolder
import com.syvinor.shake.internal.ServiceLocator
import com.syvinor.shake.internal.TextWithTimeViewHolder
import com.syvinor.shake.ui.ShakeActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTest {

    @Test
    fun chatShowsBothSidesAndSendsAMessage() {
        val app = startShake()
        waitUntil("tickets") { runBlocking { ServiceLocator.ticketRepository().getTickets().first() }.size == 2 }
        // The extras pick the chat screen (shakeScreen 3) and its ticket, t1, whose title "Ticket
        // A" is asserted below.
        val intent = Intent(app, ShakeActivity::class.java).putExtra("shakeScreen", 3).putExtra("ticketId", "t1")
        val activity = Robolectric.buildActivity(ShakeActivity::class.java, intent).setup().get()

        val list = activity.findViewById<RecyclerView>(R.id.shake_sdk_chat_screen_recyclerview)
        // Rows arrive asynchronously, so the test waits for a bubble at position 1 before
        // asserting on position 0.
        waitUntil("messages") { list.findViewHolderForAdapterPosition(1) is ChatBubbleViewHolder }
        assertTrue(list.findViewHolderForAdapterPosition(0) is TextWithTimeViewHolder)
        assertEquals("Ticket A", activity.findViewById<TextView>(R.id.shake_sdk_toolbar_title).text.toString())
        // requests(key) compares method and whole path, so only a POST to t1's read path counts.
        waitUntil("read receipt") { TestServer.requests("POST /api/tickets/t1/read").isNotEmpty() }

        val input = activity.findViewById<EditText>(R.id.shake_sdk_send_message_input)
        val send = activity.findViewById<ImageButton>(R.id.shake_sdk_send_message_button)
        input.setText("   ")
        waitUntil("send disabled") { !send.isEnabled }
        assertEquals(0.3f, send.alpha)
        input.setText("Sent text")
        waitUntil("send enabled") { send.isEnabled }
        send.performClick()

        waitUntil("message on server") { TestServer.requests("POST /api/tickets/t1/messages").isNotEmpty() }
        // single() also fails if the message was posted more than once.
        val body = JSONObject(TestServer.requests("POST /api/tickets/t1/messages").single().body.readUtf8())
        assertEquals("Sent text", body.getString("message"))
        // u1 is the id that the default POST /api/users route hands out.
        assertEquals("u1", body.getString("sender_id"))
        assertFalse(input.text.isNotEmpty())
        waitUntil("sent message listed") { list.adapter!!.itemCount == 3 }

        // Leaving the chat's view behind, its list and scroll observer let go of the adapter.
        val adapter = list.adapter!!
        val fragments = activity.supportFragmentManager
        // commitNow detaches at once, so the assertion below runs on a torn-down view; single()
        // needs exactly one fragment in the manager.
        fragments.beginTransaction().detach(fragments.fragments.single()).commitNow()
        assertFalse(adapter.hasObservers())
    }
}
