/*
 * Checks that the home screen lists both tickets and a report whose upload failed, and that
 * tapping a ticket opens its chat. The reports route answers 503, so the report sent through the
 * repository stays pending. Shake.show starts ShakeActivity from the host on screen 0, and the
 * test builds that activity from the recorded intent. It then waits for the home rows and asserts
 * on the ticket titles and the pending title. Tapping the first ticket row must put a
 * ChatScreenFragment for t1 in the content slot.
 */
package com.syvinor.shake

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.syvinor.shake.internal.ChatScreenFragment
import com.syvinor.shake.internal.ComponentListAdapter
import com.syvinor.shake.internal.PendingItemComponent
import com.syvinor.shake.internal.ServiceLocator
import com.syvinor.shake.internal.ShakeReportInput
import com.syvinor.shake.internal.TicketItem
import com.syvinor.shake.internal.domain.models.ShakeReport
import com.syvinor.shake.ui.ShakeActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Test
    fun homeListsTicketsAndPendingReportsAndOpensAChat() {
        // The override wins because startShake adds overrides after the default routes.
        startShake("POST /api/reports" to { json("{}", 503) })
        waitUntil("tickets") { runBlocking { ServiceLocator.ticketRepository().getTickets().first() }.size == 2 }
        // The third input value, "Crash on save", is what the pending row is expected to show as
        // its title.
        ServiceLocator.reportRepository()!!.send(
            ShakeReport(isUserReported = true), ShakeReportInput(null, emptyList(), "Crash on save", "", emptyList())
        )
        // Waits until the upload has reached the server and received its 503.
        waitUntil("upload try") { TestServer.requests("POST /api/reports").isNotEmpty() }

        val host = hostActivity()
        Shake.show()
        // Show starts the activity from the host at once, so the intent is read without waiting.
        val intent: Intent = shadowOf(host).nextStartedActivity
        assertEquals(0, intent.getIntExtra("shakeScreen", -1))
        val activity = Robolectric.buildActivity(ShakeActivity::class.java, intent).setup().get()

        val list = activity.findViewById<RecyclerView>(R.id.shake_sdk_recycler_ui)
        val adapter = list.adapter as ComponentListAdapter
        waitUntil("home rows") { adapter.currentList.count { it is TicketItem } == 2 }
        assertEquals(listOf("Ticket A", "Ticket B"), adapter.currentList.filterIsInstance<TicketItem>().map { it.title })
        assertEquals(listOf("Crash on save"), adapter.currentList.filterIsInstance<PendingItemComponent>().map { it.title })

        // The first TicketItem holds t1, as in TICKETS, so the chat must open with ticketId t1.
        val position = adapter.currentList.indexOfFirst { it is TicketItem }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        waitUntil("chat") { activity.supportFragmentManager.findFragmentById(android.R.id.content) is ChatScreenFragment }
        val chat = activity.supportFragmentManager.findFragmentById(android.R.id.content)!!
        assertEquals("t1", chat.arguments?.getString("ticketId"))
    }
}
