/*
 * Robolectric tests of the SDK's authentication against a test server. Each test starts the SDK
 * with optional per-route responses, waits for the requests it expects, and then checks what was
 * sent and what AppInfo and BooleanStorage hold. They cover client-credentials login, app
 * registration and user creation, a rejected secret, an archived app, and new authentication after
 * a call or a registration gets a 401.
 */
package com.syvinor.shake

import com.syvinor.shake.internal.AppInfo
import com.syvinor.shake.internal.ApiClients
import com.syvinor.shake.internal.BooleanStorage
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AuthTest {

    @Test
    fun startAuthenticatesRegistersTheAppAndSendsTheToken() {
        val app = startShake()
        waitUntil("registration") { BooleanStorage(app, "app_registered").get() }

        val token = TestServer.requests("POST /auth/oauth2/token").single()
        // The client id and secret are sent as a form body with the client_credentials grant.
        assertEquals("grant_type=client_credentials&client_id=id&client_secret=secret", token.body.readUtf8())
        assertEquals("Bearer tok", TestServer.requests("POST /api/apps").single().getHeader("Authorization"))
        assertEquals("tok", AppInfo.token())
        assertTrue(AppInfo.getTokenTime() > 0)
        assertEquals(3600, AppInfo.getExpiresIn())
        assertTrue(AppInfo.isRegistered())
        waitUntil("user") { TestServer.requests("POST /api/users").isNotEmpty() }
        assertEquals("Bearer tok", TestServer.requests("POST /api/users").single().getHeader("Authorization"))
    }

    @Test
    fun wrongSecretLogsAndLeavesTheAppUnauthenticated() {
        startShake("POST /auth/oauth2/token" to { json("""{"error":"invalid_client"}""", 401) })
        // Only the log line shows the failure: no token is kept and registration is never
        // attempted.
        waitUntil("the error") { ShadowLog.getLogs().any { it.msg.startsWith("Wrong client id or client secret") } }

        assertNull(AppInfo.token())
        assertFalse(AppInfo.isRegistered())
        assertTrue(TestServer.requests("POST /api/apps").isEmpty())
    }

    @Test
    fun archivedAppOpensNothing() {
        val app = startShake("POST /api/apps" to { json("{}", 404) })
        waitUntil("archive") { BooleanStorage(app, "app_archived").get() }
        assertTrue(AppInfo.isArchived())

        val host = hostActivity()
        Shake.show()
        // With the archived flag set, Shake.show starts no activity from the host.
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun unauthorizedCallAuthenticatesAgainAndIsRetried() {
        var tokens = 0
        var expired = false
        startShake(
            "POST /auth/oauth2/token" to { json("""{"access_token":"tok${++tokens}","expires_in":60}""") },
            "GET /api/users/u1/tickets" to {
                // The flag makes exactly one call return 401 and then resets itself, so the retry
                // succeeds.
                if (expired) MockResponse().setResponseCode(401).also { expired = false } else json("[]")
            },
        )
        waitUntil("the first fetch") { TestServer.requests("GET /api/users/u1/tickets").isNotEmpty() }
        expired = true
        // Clearing the recorded requests leaves only the calls made from here on to be counted.
        TestServer.requests.clear()

        val tickets = runBlocking { ApiClients.shakeApi.getTickets("u1") }

        assertTrue(tickets.isEmpty())
        val calls = TestServer.requests("GET /api/users/u1/tickets")
        // The failed call used tok1; after a new token is fetched, the same request is sent again
        // with tok2.
        assertEquals(listOf("Bearer tok1", "Bearer tok2"), calls.map { it.getHeader("Authorization") })
        assertEquals("tok2", AppInfo.token())
    }

    @Test
    fun unauthorizedRegistrationWaitsForTheNewTokenBeforeItsRetry() {
        var tokens = 0
        var apps = 0
        startShake(
            "POST /auth/oauth2/token" to { json("""{"access_token":"tok${++tokens}","expires_in":60}""") },
            "POST /api/apps" to { if (apps++ == 0) MockResponse().setResponseCode(401) else json("{}") },
        )
        waitUntil("three registrations") { TestServer.requests("POST /api/apps").size == 3 }

        val calls = TestServer.requests("POST /api/apps").map { it.getHeader("Authorization") }
        // Both registrations after the 401 carry tok2 and never the rejected tok1, so neither was
        // sent before the new token arrived.
        assertEquals(listOf("Bearer tok1", "Bearer tok2", "Bearer tok2"), calls)
        assertTrue(AppInfo.isRegistered())
    }
}
