package com.syvinor.shake.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.syvinor.shake.internal.ChatScreenFragment
import com.syvinor.shake.internal.HistoryFragment
import com.syvinor.shake.internal.HomeFragment
import com.syvinor.shake.internal.NewTicketFragment
import com.syvinor.shake.internal.NewTicketViewModel
import com.syvinor.shake.internal.ServiceLocator
import com.syvinor.shake.internal.TicketMarkFragment
import com.syvinor.shake.internal.domain.models.Attachment
import com.syvinor.shake.ui.base.Navigator

/**
 * Hosts the SDK's screens. The "shakeScreen" extra picks the first one: 0 home, 1 a new ticket
 * with the prepared report, 3 the chat of the "ticketId" extra.
 */
internal class ShakeActivity : AppCompatActivity(), Navigator {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val first = when (intent.getIntExtra("shakeScreen", 0)) {
            1 -> NewTicketFragment().also { ServiceLocator.clearNewTicket() }
            3 -> chat(intent.getStringExtra("ticketId").orEmpty())
            else -> HomeFragment()
        }
        supportFragmentManager.beginTransaction().replace(android.R.id.content, first).commit()
    }

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment)
            .addToBackStack(null)
            .commit()
    }

    private fun chat(ticketId: String) = ChatScreenFragment().apply { arguments = bundleOf("ticketId" to ticketId) }

    private fun newTicketViewModel() = ViewModelProvider(
        ServiceLocator.viewModelStoreOwner()!!, ViewModelProvider.NewInstanceFactory()
    )[NewTicketViewModel::class.java]

    override fun openChat(ticketId: String) = show(chat(ticketId))

    override fun openNewTicket() {
        ServiceLocator.clearNewTicket()
        show(NewTicketFragment())
    }

    /** After a ticket is sent: back to the screen before it, or out when it was the first. */
    override fun refresh() {
        if (supportFragmentManager.backStackEntryCount > 0) supportFragmentManager.popBackStack() else finish()
        ServiceLocator.clearNewTicket()
    }

    override fun showDetails() = show(HistoryFragment())

    override fun editAttachment(attachment: Attachment) =
        show(TicketMarkFragment().apply { arguments = bundleOf("attachmentId" to attachment.id) })

    override fun grabScreenshot() {
        val host = ServiceLocator.screenProvider.currentActivity()?.get() ?: return
        newTicketViewModel().addScreenshotAttachment(ServiceLocator.screenshotCapturer.captureScreenshot(host))
    }

    /** Recording starts once the user allows it and the host app is shown; it stops when the SDK is back. */
    override fun recordScreen() {
        val viewModel = newTicketViewModel()
        ServiceLocator.screenRecordingManager.setRecordingListener { path ->
            runOnUiThread { viewModel.addVideoAttachment(path) }
        }
        ServiceLocator.screenRecordingManager.start(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val recording = ServiceLocator.screenRecordingManager
        if (recording.onActivityResult(requestCode, resultCode, data) && recording.isRecording) moveTaskToBack(true)
    }

    /** Back from the host app (not from the consent dialog, which only pauses this screen). */
    override fun onRestart() {
        super.onRestart()
        if (ServiceLocator.screenRecordingManager.isRecording) ServiceLocator.screenRecordingManager.stop()
    }
}
