/*
 * Shows one chat conversation. It builds a ChatViewModel from the ticketId argument and the use
 * cases fetched from ServiceLocator. It observes the model's LiveData to fill the message list,
 * the toolbar title, the unread badge, the send button's state and its tint, and it forwards input
 * edits and send taps back to the model. Observers are registered before the views are wired in
 * onViewCreated, and onDestroyView detaches the adapter and its ScrollToBottomObserver.
 * Notifications follow the lifecycle: dismissTicketNotifications runs on resume and
 * dismissAllNotifications on pause.
 */
package com.syvinor.shake.internal

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.syvinor.shake.R
import com.syvinor.shake.internal.domain.models.Branding
import com.syvinor.shake.internal.domain.models.Ticket
import com.syvinor.shake.internal.utils.ColorUtils
import com.syvinor.shake.internal.utils.SimpleTextWatcher
import com.syvinor.shake.internal.utils.setDebouncedOnClickListener
import com.syvinor.shake.ui.base.BaseFragment

class ChatScreenFragment : BaseFragment(R.layout.shake_sdk_chat_screen_fragment) {
    
    /**
     * Null until onViewCreated; every use goes through ?., so calls before then do nothing.
     */
    private var viewModel: ChatViewModel? = null
    /**
     * Kept across view recreations; setupRecyclerView attaches it to each new RecyclerView.
     */
    private var adapter = ChatAdapter()
    /**
     * Held so onDestroyView can unregister the exact observer registered in setupRecyclerView; a
     * new one is made for each view.
     */
    private var scrollToBottomObserver: ScrollToBottomObserver? = null
    
    /**
     * The !! makes construction of the fragment throw if ServiceLocator returns null for any of
     * these, so all of them must be available before the fragment is created.
     */
    private val chatSenderMapper = ServiceLocator.chatSenderMapper()!!
    private val chatRecipientMapper = ServiceLocator.chatRecipientMapper()!!
    private val observeBrandingUseCase = ServiceLocator.observeBrandingUseCase()!!
    private val observeTicketUseCase = ServiceLocator.observeTicketUseCase()!!
    private val getChatMessagesUseCase = ServiceLocator.getChatMessagesUseCase()!!
    private val observeChatParticipantsUseCase = ServiceLocator.observeChatParticipantsUseCase()!!
    private val hasUnreadTicketsUseCase = ServiceLocator.hasUnreadTicketsUseCase()!!
    private val clearChatNotificationsUseCase = ServiceLocator.clearChatNotificationsUseCase()!!
    private val sendChatMessageUseCase = ServiceLocator.sendChatMessageUseCase()!!
    private val syncChatMessageUseCase = ServiceLocator.syncChatMessageUseCase()!!
    private val sendReadReceiptUseCase = ServiceLocator.sendReadReceiptUseCase()!!
    
    override fun onPause() {
        super.onPause()
        viewModel?.dismissAllNotifications()
    }
    
    override fun onResume() {
        super.onResume()
        viewModel?.dismissTicketNotifications()
    }
    
    override fun onDestroyView() {
        // The adapter outlives the view, so it lets go of the old list and its scroll observer.
        view?.findViewById<RecyclerView>(R.id.shake_sdk_chat_screen_recyclerview)?.adapter = null
        // Without this, each recreated view would add one more observer to the same adapter, and
        // the old observer would keep its old RecyclerView.
        scrollToBottomObserver?.let { adapter.unregisterAdapterDataObserver(it) }
        super.onDestroyView()
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // A missing ticketId argument becomes an empty string rather than null.
        val ticketId = arguments?.getString("ticketId") ?: ""
        // Throws if the fragment is not attached to an activity.
        val application = activity?.application!!
        val factory = ChatViewModelFactory(
            application,
            ticketId,
            chatSenderMapper,
            chatRecipientMapper,
            observeBrandingUseCase,
            observeTicketUseCase,
            getChatMessagesUseCase,
            observeChatParticipantsUseCase,
            hasUnreadTicketsUseCase,
            clearChatNotificationsUseCase,
            sendChatMessageUseCase,
            syncChatMessageUseCase,
            sendReadReceiptUseCase
        )
        // ViewModelProvider returns the model already stored for this fragment if one exists, so
        // the factory only builds it the first time and the model survives view recreation.
        viewModel = ViewModelProvider(this, factory).get(ChatViewModel::class.java)
        
        // Tying observers to viewLifecycleOwner stops them with the view, so a recreated view
        // doesn't get duplicate callbacks.
        viewModel?.screenState?.observe(viewLifecycleOwner) { state -> showMessages(state) }
        viewModel?.ticket?.observe(viewLifecycleOwner) { ticket -> showTicketTitle(ticket) }
        viewModel?.canSend?.observe(viewLifecycleOwner) { canSend -> setSendButtonEnabled(canSend) }
        viewModel?.unreadTickets?.observe(viewLifecycleOwner) { hasUnread -> setBadgeVisible(hasUnread) }
        viewModel?.branding?.observe(viewLifecycleOwner) { branding -> applyBranding(branding) }
        
        setupToolbar()
        setupRecyclerView()
        setupSendButton()
        setupMessageInput()
    }
    
    private fun applyBranding(branding: Branding) {
        context?.let {
            // branding.color is resolved to a color int and used as the send button's background
            // tint; with no context, nothing changes.
            val primaryColor = ColorUtils.resolveColor(it, branding.color)
            view?.findViewById<ImageButton>(R.id.shake_sdk_send_message_button)?.backgroundTintList =
                ColorStateList.valueOf(primaryColor)
        }
    }
    
    private fun showTicketTitle(ticket: Ticket) {
        view?.findViewById<FrameLayout>(R.id.shake_sdk_toolbar_root)
            ?.findViewById<TextView>(R.id.shake_sdk_toolbar_title)
            ?.text = ticket.title
    }
    
    private fun showMessages(screenState: ScreenState) {
        // Rows the adapter reports as inserted reach ScrollToBottomObserver, which scrolls to the
        // end.
        adapter.submitList(screenState.items)
    }
    
    private fun setupToolbar() {
        // context!! throws if the fragment is detached; this runs only from onViewCreated.
        val iconColor = ContextCompat.getColor(context!!, R.color.shake_sdk_icon_color_primary)
        val navigationIcon = ContextCompat.getDrawable(context!!, R.drawable.shake_sdk_ic_back)
        navigationIcon?.setTint(iconColor)
        
        // Toolbar views are looked up inside the toolbar_root container, not directly on the
        // fragment view.
        val toolbar = view?.findViewById<FrameLayout>(R.id.shake_sdk_toolbar_root)
            ?.findViewById<MaterialToolbar>(R.id.shake_sdk_toolbar)
        
        toolbar?.navigationIcon = navigationIcon
        toolbar?.setNavigationOnClickListener { onNavigationClicked(it) }
        toolbar?.menu?.findItem(R.id.shake_sdk_action_close)
            ?.setOnMenuItemClickListener { onCloseMenuItemClicked(it) }
    }
    
    private fun onNavigationClicked(view: View) = navigateBack()
    
    private fun onCloseMenuItemClicked(menuItem: MenuItem): Boolean {
        close()
        // Returning true marks the menu click as consumed.
        return true
    }
    
    private fun setBadgeVisible(visible: Boolean) {
        view?.findViewById<FrameLayout>(R.id.shake_sdk_toolbar_root)
            ?.findViewById<ImageView>(R.id.shake_sdk_toolbar_badge)
            ?.visibility = if (visible) View.VISIBLE else View.GONE
    }
    
    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(context)
        layoutManager.reverseLayout = false
        // With reverseLayout off, stackFromEnd keeps items in list order but pins them to the
        // bottom while they don't fill the screen.
        layoutManager.stackFromEnd = true
        
        val recyclerView = view?.findViewById<RecyclerView>(R.id.shake_sdk_chat_screen_recyclerview)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = adapter
        
        // Registered only after the adapter is attached; onDestroyView unregisters this same
        // instance.
        scrollToBottomObserver = ScrollToBottomObserver(recyclerView, this).also { adapter.registerAdapterDataObserver(it) }
    }
    
    private fun setupSendButton() {
        val sendButton = view?.findViewById<ImageButton>(R.id.shake_sdk_send_message_button)
        val messageInput = view?.findViewById<EditText>(R.id.shake_sdk_send_message_input)
        
        sendButton?.setDebouncedOnClickListener {
            // The input is cleared only after sendMessage is called, and setText("") then fires
            // the text watcher, so updateMessage receives an empty string.
            viewModel?.sendMessage()
            messageInput?.setText("")
        }
    }
    
    private fun setSendButtonEnabled(enabled: Boolean) {
        view?.findViewById<ImageButton>(R.id.shake_sdk_send_message_button)?.apply {
            // A disabled button is dimmed to 30% opacity as well as refusing clicks.
            alpha = if (enabled) 1.0f else 0.3f
            isEnabled = enabled
        }
    }
    
    private fun setupMessageInput() {
        val editText = view?.findViewById<EditText>(R.id.shake_sdk_send_message_input)
        editText?.addTextChangedListener(object : SimpleTextWatcher() {
            // Each change pushes the whole current text, not just the edited part, to the view
            // model.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                viewModel?.updateMessage(s.toString())
            }
        })
        // This runs after the watcher is attached, so the view model is told the message starts
        // empty.
        editText?.setText("")
    }
    
    // Scrolls to the last message whenever new items are inserted
    class ScrollToBottomObserver(
        private val recyclerView: RecyclerView?,
        private val fragment: ChatScreenFragment
    ) : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            // Passes the last index; with 5 items that is 4. The first, empty list inserts nothing
            // and has no index to scroll to.
            if (itemCount > 0) recyclerView?.smoothScrollToPosition(fragment.adapter.itemCount - 1)
        }
    }
}
