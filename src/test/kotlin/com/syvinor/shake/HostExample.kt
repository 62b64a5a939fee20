/*
 * Starts the SDK with an id, a secret and a server URL taken from system properties, falling back
 * to built-in defaults. It then polls for up to 15 seconds until AppInfo reports a registration
 * and prints whether a token was stored. If registration succeeded, it opens the SDK's screen and
 * prints the text it shows. The test asserts nothing, so a failed registration or no started
 * activity ends it quietly.
 */
package com.syvinor.shake

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvinor.shake.internal.AppInfo
import com.syvinor.shake.ui.ShakeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The host app's part, against a running feedback server (see README): start the SDK, open it and
 * print what its screen shows. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    /**
     * Walks the view tree in order and keeps the non-blank text of each shown TextView; views of
     * other kinds add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() && view.isShown }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun run() {
        // Sends Robolectric's log output to stdout so the SDK's log lines appear next to the
        // printed results.
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        Shake.start(
            app, System.getProperty("shake.id", "ID"), System.getProperty("shake.secret", "SECRET"),
            System.getProperty("shake.url", "http://127.0.0.1:8085/"),
        )
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val end = System.currentTimeMillis() + 15_000
        // Polls every 100 ms; 15 000 ms allows up to about 150 checks.
        while (!AppInfo.isRegistered() && System.currentTimeMillis() < end) Thread.sleep(100)
        println("token stored: ${AppInfo.token() != null}, registered: ${AppInfo.isRegistered()}")
        if (!AppInfo.isRegistered()) return
        Thread.sleep(2_000)

        Shake.show()
        // The elvis operator prints and returns Unit when the host started nothing.
        val intent = shadowOf(host).nextStartedActivity ?: return println("The SDK opened nothing.")
        val sdk = Robolectric.buildActivity(ShakeActivity::class.java, intent).setup().get()
        // Twenty rounds of idling the main looper, each followed by a 100 ms pause, let background
        // results reach the screen before the texts are read.
        repeat(20) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(100) }
        println("Screen:\n" + texts(sdk.window.decorView).joinToString("\n") { "  $it" })
    }
}
