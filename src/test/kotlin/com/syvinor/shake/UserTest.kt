/*
 * Robolectric tests that start the SDK against a fake server, wait until user u1 is registered,
 * then check how Shake.registerUser changes the end user id. Each test reads the outcome from the
 * local UserDatabase, from the requests TestServer recorded, and from the log lines ShadowLog
 * captured.
 */
package com.syvinor.shake

import com.syvinor.shake.internal.ServiceLocator
import com.syvinor.shake.internal.UserDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UserTest {

    /**
     * Overrides go to startShake as route-to-response pairs; waiting for u1 lets later
     * registerUser calls find a registered user.
     */
    private fun startWithUser(vararg overrides: Pair<String, () -> okhttp3.mockwebserver.MockResponse>) =
        startShake(*overrides).also {
            waitUntil("user registration") { ServiceLocator.userRepository().getUser()?.userId == "u1" }
        }

    private fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

    @Test
    fun userIdUpdateReachesTheServer() {
        val app = startWithUser()

        Shake.registerUser("alice")

        // Both the synced flag and the recorded PUT are awaited, since neither is set when
        // registerUser returns.
        waitUntil("update") { UserDatabase(app).getUser().synced && TestServer.requests("PUT /api/users/u1").isNotEmpty() }
        val body = JSONObject(TestServer.requests("PUT /api/users/u1").last().body.readUtf8())
        assertEquals("alice", body.getString("end_user_id"))
        assertEquals("alice", ServiceLocator.userRepository().getUser()?.endUserId)
    }

    @Test
    fun emptyTooLongAndUnregisteredIdsChangeNothing() {
        val app = startWithUser()
        Shake.registerUser("")
        // 257 characters is one past the 256 limit named in the log.
        Shake.registerUser("x".repeat(257))

        assertTrue(logged("Cannot update user. Id not provided"))
        assertTrue(logged("Cannot update user. Max id length is 256"))
        assertEquals("", UserDatabase(app).getUser().endUserId)

        // Clearing the user reaches the unregistered path, so no PUT to u1 should follow.
        ServiceLocator.userRepository().clearUser()
        Shake.registerUser("bob")
        assertTrue(logged("Cannot update user. User not registered."))
        assertTrue(TestServer.requests("PUT /api/users/u1").isEmpty())
    }

    @Test
    fun takenIdIsMarkedSyncedWithAWarning() {
        // This route answers the update with 403, yet the id is expected to stay stored and
        // synced.
        val app = startWithUser("PUT /api/users/u1" to { json("""{"error":"taken"}""", 403) })

        Shake.registerUser("taken")

        waitUntil("403 answer marked synced") {
            logged("Cannot update user, username already exists") && UserDatabase(app).getUser().synced
        }
        assertEquals("taken", UserDatabase(app).getUser().endUserId)
    }
}
