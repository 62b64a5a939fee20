/*
 * Covers what happens after the SDK is running: operator messages pushed through the chat socket,
 * notifications and unread state, the foreground ticket sync while the server is down, inline
 * replies from a notification, and the fetch that TicketFetchCounter triggers. The tests call the
 * socket handler and the receiver directly, change single server routes, and observe the results
 * through the repositories, the server's request log, the notification manager shadow and the
 * SDK's log tag.
 */
package com.syvinor.shake

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput
import com.syvinor.shake.internal.AppInfo
import com.syvinor.shake.internal.NotificationReceiver
import com.syvinor.shake.internal.ServiceLocator
import com.syvinor.shake.internal.TicketFetchCounter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SocketTest {

    /**
     * Builds the payload of a pushed chat message, with the message nested under "message" from
     * sender op at timestamp 5000.
     */
    private fun operatorMessage(ticketId: String, id: String) = JSONObject(
        """{"ticket_id":"$ticketId","ticket_title":"Ticket","message":
           {"id":"$id","ticket_id":"$ticketId","sender_id":"op","message":"Any news?","timestamp":5000}}"""
    )

    /** The server lists the operator's message on t1 and so t1 as unread, as it does once it pushed it. */
    private fun serverHolds(push: JSONObject) {
        // Both replaceFirst calls hit t1, the first ticket in TICKETS: its unread flag becomes
        // true and the pushed message is put first in its messages array.
        TestServer.routes["GET /api/users/u1/tickets"] = {
            json(TICKETS.replaceFirst("\"unread\":false", "\"unread\":true")
                .replaceFirst("\"messages\":[", "\"messages\":[${push.getJSONObject("message")},"))
        }
    }

    private fun hasUnread() = runBlocking { ServiceLocator.ticketRepository().hasUnread(null).first() }

    private fun waitForTickets() =
        waitUntil("tickets") { runBlocking { ServiceLocator.ticketRepository().getTickets().first() }.size == 2 }

    @Test
    fun operatorMessageIsNotifiedUnlessItsChatIsOpen() {
        val app = startShake()
        waitForTickets()
        serverHolds(operatorMessage("t1", "m21"))
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        // A push for t2 posts one notification tagged chatNotification, with t2's string hash as
        // its id.
        ServiceLocator.chatWebSocket().onChatMessage(operatorMessage("t2", "m20"))
        assertEquals(1, manager.allNotifications.size)
        assertNotNull(manager.getNotification("chatNotification", "t2".hashCode()))

        // After dismissNotifications for t1, a push on t1 adds no notification, yet its message
        // m21 is still stored for t1.
        AppInfo.dismissNotifications("t1")
        ServiceLocator.chatWebSocket().onChatMessage(operatorMessage("t1", "m21"))
        assertEquals(1, manager.allNotifications.size)
        val stored = runBlocking { ServiceLocator.ticketRepository().getChatMessages("t1").first() }
        assertTrue(stored.any { it.id == "m21" })
    }

    @Test
    fun pushOnAReadTicketMakesItUnread() {
        startShake()
        waitForTickets()
        val push = operatorMessage("t1", "m21")
        serverHolds(push)
        // Waits 300 ms so that any fetch can happen, and shows that the route change alone does
        // not make t1 unread.
        Thread.sleep(300)
        assertFalse(hasUnread())

        ServiceLocator.chatWebSocket().onChatMessage(push)
        waitUntil("unread") { hasUnread() }
    }

    @Test
    fun foregroundSyncWithTheServerDownLogsAndGoesOn() {
        startShake()
        waitForTickets()
        // The server drops each tickets request as soon as it connects, so the fetch fails.
        TestServer.routes["GET /api/users/u1/tickets"] = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }

        // Bringing a host activity to the foreground starts a sync, which fails and is logged
        // under ShakeSdk.
        val host = Robolectric.buildActivity(Activity::class.java).setup()
        waitUntil("logged") { ShadowLog.getLogsForTag("ShakeSdk").any { it.msg == "Fetching tickets failed." } }

        serverHolds(operatorMessage("t1", "m21"))
        // Sending the host to the background and back triggers another fetch, which now succeeds
        // and marks t1 unread.
        host.pause().stop().restart().start()
        waitUntil("fetched once back") { hasUnread() }
    }

    @Test
    fun inlineReplyIsSentToItsTicket() {
        val app = startShake()
        waitUntil("user") { ServiceLocator.userRepository().getUser()?.userId == "u1" }
        val intent = Intent(app, NotificationReceiver::class.java).putExtra("ticket_id", "t1")
        // Puts the reply text under the remote-input key key_text_reply, as a notification's
        // inline reply action would deliver it.
        RemoteInput.addResultsToIntent(
            arrayOf(RemoteInput.Builder("key_text_reply").build()), intent,
            Bundle().apply { putCharSequence("key_text_reply", "Thanks") }
        )

        NotificationReceiver().onReceive(app, intent)

        waitUntil("reply") { TestServer.requests("POST /api/tickets/t1/messages").isNotEmpty() }
        assertTrue(TestServer.requests("POST /api/tickets/t1/messages").single().body.readUtf8().contains("Thanks"))
    }

    @Test
    fun onlyReconnectsFetchTickets() {
        startShake()
        waitUntil("tickets") { TestServer.requests("GET /api/users/u1/tickets").isNotEmpty() }
        Thread.sleep(300)
        // Clears the log after the first fetch has settled, so only requests caused by the counter
        // are counted.
        TestServer.requests.clear()
        val counter = TicketFetchCounter(ServiceLocator.fetchTicketsUseCase())

        // The first call makes no tickets request within 300 ms; only the second call fetches.
        counter.call()
        Thread.sleep(300)
        assertTrue(TestServer.requests("GET /api/users/u1/tickets").isEmpty())
        counter.call()
        waitUntil("fetch on reconnect") { TestServer.requests("GET /api/users/u1/tickets").isNotEmpty() }
    }
}
