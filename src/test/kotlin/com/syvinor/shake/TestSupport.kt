package com.syvinor.shake

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.syvinor.shake.ui.ShakeActivity
import com.syvinor.shake.internal.AppInfo
import com.syvinor.shake.internal.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** One local test server for the whole run: the SDK reads its URL once per process. */
object TestServer {
    private val server = MockWebServer()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val routes = HashMap<String, () -> MockResponse>()
    val url: String

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val key = "${request.method} ${request.path?.substringBefore('?')}"
                if (!key.contains("/socket.io/")) requests.add(request)
                return routes[key]?.invoke() ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        url = server.url("/").toString()
    }

    fun requests(key: String) = requests.filter { "${it.method} ${it.path}" == key }
}

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

const val TICKETS = """[{"id":"t1","title":"Ticket A","unread":false,
 "messages":[{"id":"m1","ticket_id":"t1","sender_id":"op","message":"Hello from support","timestamp":1000},
             {"id":"m2","ticket_id":"t1","sender_id":"u1","message":"My own words","timestamp":2000}],
 "participants":[{"id":"u1","role":"MOBILE_SDK"},{"id":"op","role":"OPERATOR"}]},
 {"id":"t2","title":"Ticket B","unread":false,"messages":[],"participants":[]}]"""

/**
 * Ends the coroutines in [owner]'s private scope. The classes live on from test to test in one
 * sandbox, so an earlier test's start could otherwise still wait for a registration, or be midway
 * through one, when the next test starts.
 */
private fun endCoroutines(owner: Any) = runBlocking {
    val scope = owner.javaClass.getDeclaredField("scope").apply { isAccessible = true }.get(owner) as CoroutineScope
    scope.coroutineContext.job.children.forEach { it.cancelAndJoin() }
}

/** A server that knows the client "id"/"secret", user u1 and two tickets; tests change single routes. */
fun startShake(vararg overrides: Pair<String, () -> MockResponse>): Application {
    endCoroutines(Shake)
    ServiceLocator.authenticateUseCase()?.let(::endCoroutines)
    AppInfo.setRegistered(false)
    AppInfo.setArchived(false)
    AppInfo.setAccessToken(null)
    AppInfo.setTokenTime(0)
    AppInfo.setExpiresIn(0)
    AppInfo.dismissNotifications(null)
    TestServer.requests.clear()
    TestServer.routes.clear()
    TestServer.routes.putAll(
        mapOf(
            "POST /auth/oauth2/token" to { json("""{"access_token":"tok","expires_in":3600}""") },
            "POST /api/apps" to { json("{}") },
            "POST /api/users" to { json("""{"id":"u1","end_user_id":"","metadata":{}}""") },
            "PUT /api/users/u1" to { json("""{"id":"u1","end_user_id":"alice","metadata":{}}""") },
            "GET /api/users/u1/tickets" to { json(TICKETS) },
            "GET /api/branding" to { json("""{"color":"#112233","slogan":"We answer fast"}""") },
            "POST /api/reports" to { json("{}") },
            "POST /api/tickets/t1/messages" to {
                json("""{"id":"m9","ticket_id":"t1","sender_id":"u1","message":"Sent text","timestamp":3000}""")
            },
            "POST /api/tickets/t1/read" to { json("{}") },
        ) + overrides
    )
    val app = RuntimeEnvironment.getApplication()
    Shake.start(app, "id", "secret", TestServer.url)
    return app
}

/** Runs the main looper until the condition holds, while the SDK's IO work goes on. */
fun waitUntil(what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("Timed out waiting for $what")
}

/** Lays a list out as a screen of 1080 px width would, so its rows exist. */
fun layout(view: View) {
    view.measure(
        View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST)
    )
    view.layout(0, 0, 1080, view.measuredHeight)
}

/** The rows of a laid-out list whose holders are of type T. */
inline fun <reified T> RecyclerView.holders(): List<T> {
    layout(this)
    return (0 until childCount).map { getChildViewHolder(getChildAt(it)) }.filterIsInstance<T>()
}

/** The SDK's activity as the opener starts it from the host. */
internal fun openSdk(host: Activity): ShakeActivity {
    waitUntil("the SDK to open") { shadowOf(host).peekNextStartedActivity() != null }
    return Robolectric.buildActivity(ShakeActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
}

/** A host activity on screen, as the SDK's screen tracking sees it. */
fun hostActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
