/*
 * Sets up the home screen: wires the toolbar's close item, attaches a ComponentListAdapter to the
 * list, and obtains a HomeViewModel built from ServiceLocator's dependencies. It then renders each
 * screen state and turns the view model's signals into navigation. A ticket id opens its chat, a
 * submitted new ticket opens the new-ticket screen, and a logo press opens the logo link through
 * UrlUtils.
 */
package com.syvinor.shake.internal

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.syvinor.shake.R
import com.syvinor.shake.internal.utils.UrlUtils
import com.syvinor.shake.ui.base.BaseFragment

/** The start screen: the user's tickets and pending reports, with the way to a new ticket. */
internal class HomeFragment : BaseFragment(R.layout.shake_sdk_home_fragment) {

    private val adapter = ComponentListAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<MaterialToolbar>(R.id.shake_sdk_toolbar).menu
            .findItem(R.id.shake_sdk_action_close)
            ?.setOnMenuItemClickListener {
                close()
                // Returning true marks the click as handled.
                true
            }
        val recyclerView = view.findViewById<RecyclerView>(R.id.shake_sdk_recycler_ui)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        val factory = ViewModelFactory(
            ServiceLocator.application(),
            ServiceLocator.pendingItemMapper(),
            ServiceLocator.ticketItemMapper(),
            ServiceLocator.getBrandingUseCase(),
            ServiceLocator.observeBrandingUseCase()!!,
            ServiceLocator.fetchTicketsUseCase(),
            ServiceLocator.observeTicketsUseCase(),
            ServiceLocator.observePendingTicketsUseCase(),
            ServiceLocator.submitNewTicketUseCase(),
        )
        // After the view is recreated the provider returns the existing view model, so the factory
        // is only used the first time.
        val viewModel = ViewModelProvider(this, factory).get(HomeViewModel::class.java)
        // These observers are tied to viewLifecycleOwner, so they stop with the view and are not
        // stacked again when the view is rebuilt.
        viewModel.screenState.observe(viewLifecycleOwner) { adapter.submitList(it.items) }
        // When there is no navigator, the event is ignored.
        viewModel.selectedTicketId.observe(viewLifecycleOwner) { getNavigator()?.openChat(it) }
        viewModel.newTicketSubmitted.observe(viewLifecycleOwner) { getNavigator()?.openNewTicket() }
        viewModel.logoPressed.observe(viewLifecycleOwner) {
            activity?.let { UrlUtils.openUrl(it, getString(R.string.shake_sdk_logo_link)) }
        }
    }
}
