/*
 * Checks the activity history screen. A tap sent through the host window's callback comes before
 * the new-ticket flow opens without a screenshot. The one option row then leads to
 * HistoryFragment, whose list must hold a header, a button, a title and a user action, in that
 * order. The filter dialog's first switch then hides the user action and shows it again.
 */
package com.syvinor.shake

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.syvinor.shake.internal.ActivityHistoryAdapter
import com.syvinor.shake.internal.ButtonComponent
import com.syvinor.shake.internal.HeaderItem
import com.syvinor.shake.internal.HistoryFragment
import com.syvinor.shake.internal.OptionViewHolder
import com.syvinor.shake.internal.TitleItem
import com.syvinor.shake.internal.UserActionComponent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HistoryTest {

    /**
     * Searches depth first and returns the view itself if it is a RecyclerView, else the first one
     * found among its descendants, or null if there is none.
     */
    private fun firstList(view: View): RecyclerView? = view as? RecyclerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { firstList(group.getChildAt(it)) } }

    @Test
    fun recordedActivityListsAndFiltersByKind() {
        startShake()
        val host = hostActivity()
        // A down at time 0 and an up at time 5 at the same point make one tap, the user action the
        // list is expected to show.
        host.window.callback.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0))
        host.window.callback.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, 10f, 20f, 0))
        Shake.showNewTicket(hasScreenshot = false)
        val sdk = openSdk(host)
        // Dismisses whatever dialog the SDK showed on opening; the safe call covers the case where
        // none is showing.
        ShadowDialog.getLatestDialog()?.dismiss()
        // single() asserts that the screen has exactly one option row.
        sdk.findViewById<RecyclerView>(R.id.shake_sdk_recycler_ui).holders<OptionViewHolder>().single().itemView.performClick()
        waitUntil("history") { sdk.supportFragmentManager.findFragmentById(android.R.id.content) is HistoryFragment }
        val screen = sdk.supportFragmentManager.findFragmentById(android.R.id.content)!!.requireView()
        val adapter = screen.findViewById<RecyclerView>(R.id.shake_sdk_recycler_ui).adapter as ActivityHistoryAdapter
        // Rows load asynchronously; more than one row means the content has arrived, not just the
        // first row.
        waitUntil("rows") { adapter.itemCount > 1 }
        assertEquals(
            listOf(HeaderItem::class, ButtonComponent::class, TitleItem::class, UserActionComponent::class),
            adapter.currentList.map { it::class }
        )

        // Fires the toolbar's filter item as a tap on it would.
        screen.findViewById<MaterialToolbar>(R.id.shake_sdk_toolbar).menu.performIdentifierAction(R.id.shake_sdk_action_filter, 0)
        val switches = firstList(ShadowDialog.getLatestDialog().window!!.decorView)!!
        // The dialog's list is laid out by hand, so getChildAt(0) returns a real row.
        layout(switches)
        val userActions = switches.getChildAt(0).findViewById<SwitchCompat>(R.id.shake_sdk_activity_dialog_switch)
        userActions.performClick()
        // With user actions switched off, three rows are left; switching them on again brings the
        // count back to four.
        waitUntil("filtered") { adapter.itemCount == 3 }
        assertEquals(listOf(HeaderItem::class, ButtonComponent::class, TitleItem::class), adapter.currentList.map { it::class })
        userActions.performClick()
        waitUntil("shown again") { adapter.itemCount == 4 }
    }
}
