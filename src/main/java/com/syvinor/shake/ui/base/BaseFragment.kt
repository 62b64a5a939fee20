package com.syvinor.shake.ui.base

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.syvinor.shake.internal.domain.models.Attachment

/** What the SDK's screens ask of the activity that hosts them. */
internal interface Navigator {
    fun refresh()
    fun showDetails()
    fun editAttachment(attachment: Attachment)
    fun grabScreenshot()
    fun recordScreen()
    fun openChat(ticketId: String)
    fun openNewTicket()
}

abstract class BaseFragment(@LayoutRes layoutId: Int) : Fragment(layoutId) {
    internal fun getNavigator(): Navigator? = activity as? Navigator

    fun navigateBack() {
        activity?.onBackPressed()
    }

    /** Closes the SDK; a screen that edits part of another one goes back to it instead. */
    open fun close() {
        activity?.finish()
    }
}
