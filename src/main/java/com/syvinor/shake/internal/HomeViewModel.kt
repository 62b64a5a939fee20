/*
 * Builds the home screen as one list of items and publishes it through screenState. The init block
 * renders once, then starts three collectors. Each emission stores the latest value and rebuilds
 * the whole list from scratch. User actions leave through one-shot LiveDataHelper fields that the
 * screen observes. Each pending-ticket emission also triggers a ticket fetch.
 */
package com.syvinor.shake.internal

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.syvinor.shake.R
import com.syvinor.shake.internal.domain.models.Branding
import com.syvinor.shake.internal.domain.models.Ticket
import com.syvinor.shake.internal.helpers.LiveDataHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class HomeViewModel(
    application: Application,
    private val pendingItemMapper: PendingItemMapper,
    private val ticketItemMapper: TicketItemMapper,
    private val getBrandingUseCase: GetBrandingUseCase,
    private val observeBrandingUseCase: ObserveBrandingUseCase,
    private val fetchTicketsUseCase: FetchTicketsUseCase,
    private val observeTicketsUseCase: ObserveTicketsUseCase,
    private val observePendingTicketsUseCase: ObservePendingTicketsUseCase,
    private val submitNewTicketUseCase: SubmitNewTicketUseCase,
) : AndroidViewModel(application) {

    /**
     * Holds the latest emitted branding, but buildState reads the slogan from getBrandingUseCase,
     * not from this field.
     */
    private var branding: Branding? = null
    val screenState: MutableLiveData<ScreenState> = MutableLiveData()
    val newTicketSubmitted: LiveDataHelper<Boolean> = LiveDataHelper()
    val selectedTicketId: LiveDataHelper<String> = LiveDataHelper()
    val logoPressed: LiveDataHelper<Boolean> = LiveDataHelper()

    /**
     * These are declared above the init block, so they are already initialised (empty) when the
     * first buildState reads them.
     */
    private var tickets: List<Ticket> = mutableListOf()
    private var pendingTickets: List<Ticket> = mutableListOf()

    /**
     * buildState runs first so screenState has a value before any flow emits.
     */
    init {
        buildState()
        observeBranding()
        observeTickets()
        observePendingTickets()
    }

    /**
     * The single action's click handler starts ticket submission.
     */
    private fun createNewTicketActions(): List<PanelItem> {
        val ticket = PanelItem(
            R.drawable.shake_sdk_ic_new_ticket,
            R.string.shake_sdk_home_panel_submit_ticket,
            "",
        ) {
            onNewTicketPressed()
        }

        return mutableListOf(ticket)
    }

    private fun onTicketPressed(ticketId: String) {
        selectedTicketId.value = ticketId
    }

    private fun buildState() {
        val data = ScreenState()
        // An empty branding slogan falls back to the default subtitle resource.
        val slogan = getBrandingUseCase.execute().slogan.ifEmpty {
            getApplication<Application>().getString(R.string.shake_sdk_home_subtitle)
        }

        val pendingItemList = pendingItemMapper.map(pendingTickets)
        // Each ticket row's click reports its id to selectedTicketId.
        val ticketItems = ticketItemMapper.map(tickets) { ticketId ->
            onTicketPressed(ticketId)
        }

        // Order on screen: header, slogan, new-ticket action, pending items, tickets, then the
        // logo.
        data.items.add(HeaderItem(R.string.shake_sdk_home_title))
        data.items.add(TextItem(text = slogan))
        data.items.add(ListComponent(createNewTicketActions()))
        data.items.addAll(pendingItemList)
        data.items.addAll(ticketItems)
        data.items.add(
            LogoItem(
                R.string.shake_sdk_logo_text,
                R.drawable.shake_sdk_ic_logo_small,
            ) {
                onLogoPressed()
            },
        )

        // Setting value needs the main thread; viewModelScope collectors run on
        // Dispatchers.Main.immediate.
        screenState.value = data
    }

    private fun observeBranding() {
        viewModelScope.launch {
            observeBrandingUseCase.execute()
                .collect { newBranding ->
                    branding = newBranding
                    buildState()
                }
        }
    }

    private fun observePendingTickets() {
        viewModelScope.launch {
            observePendingTicketsUseCase.execute()
                .collect { newPendingTickets ->
                    pendingTickets = newPendingTickets
                    buildState()
                    // A ticket fetch follows every pending-ticket emission, after the screen has
                    // been rebuilt.
                    fetchTicketsUseCase.execute()
                }
        }
    }

    private fun observeTickets() {
        viewModelScope.launch {
            observeTicketsUseCase.execute()
                ?.collect { newTickets ->
                    tickets = newTickets
                    buildState()
                }
        }
    }

    private fun onLogoPressed() {
        logoPressed.value = true
    }

    private fun onNewTicketPressed() {
        viewModelScope.launch {
            // The submitted event is set only after execute returns; if execute throws, it is
            // never set.
            submitNewTicketUseCase.execute()
            withContext(Dispatchers.Main) {
                newTicketSubmitted.value = true
            }
        }
    }
}
