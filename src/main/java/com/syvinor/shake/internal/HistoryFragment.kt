/*
 * Shows the activity history screen: a toolbar with back, filter, share and close actions above a
 * RecyclerView of history items. When the view is created, it sets up the toolbar and then the
 * list. It takes a report from a NewTicketViewModel in the shared store owner and builds a
 * HistoryViewModel from it. Every later change arrives through LiveData observers: full item
 * lists, section updates, a file to share and the unread badge state.
 */
package com.syvinor.shake.internal

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.syvinor.shake.R
import com.syvinor.shake.internal.domain.models.ShakeReport
import com.syvinor.shake.internal.helpers.DividerItemDecoration
import com.syvinor.shake.internal.utils.FileShareUtils
import com.syvinor.shake.ui.base.BaseFragment
import java.io.File

class HistoryFragment : BaseFragment(R.layout.shake_sdk_activity_history_fragment) {

    /**
     * Resolved at construction, so ServiceLocator must be ready before this fragment is created.
     */
    private val resourceProvider: ResourceProvider = ServiceLocator.resourceProvider()

    private lateinit var viewModelStoreOwner: ViewModelStoreOwner

    private lateinit var hasUnreadTicketsUseCase: HasUnreadTicketsUseCase

    private var viewModel: HistoryViewModel? = null

    private var reportViewModel: NewTicketViewModel? = null

    /**
     * Built in setupToolbar from the title view and added in setupRecyclerView, so the toolbar
     * must be set up first or no divider is added.
     */
    private var itemDecoration: DividerItemDecoration? = null

    private var adapter = ActivityHistoryAdapter()

    /**
     * The !! makes construction throw if ServiceLocator has no store owner or unread-tickets use
     * case yet.
     */
    init {
        viewModelStoreOwner = ServiceLocator.viewModelStoreOwner()!!
        hasUnreadTicketsUseCase = ServiceLocator.hasUnreadTicketsUseCase()!!
    }

    private fun showItems(state: ScreenState) {
        // Replaces the adapter's whole list. Section updates go through onSectionUpdated instead.
        adapter.submitList(state.items)
    }

    private fun shareFile(file: File) {
        context?.let {
            FileShareUtils.shareFile(it, file)
        }
    }

    private fun onSectionUpdated(section: Pair<Int, ArrayList<CrashItem>>) {
        val (sectionIndex, items) = section
        // Nothing happens if sectionAdapter() returns null.
        sectionAdapter()?.updateSection(sectionIndex, items)
    }

    private fun setBadgeVisible(isVisible: Boolean) {
        // Returns without change if the view or either nested view is missing, for example before
        // onViewCreated.
        val badge = view
            ?.findViewById<FrameLayout>(R.id.shake_sdk_toolbar_root)
            ?.findViewById<ImageView>(R.id.shake_sdk_toolbar_badge)
            ?: return

        badge.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun setupRecyclerView(
    ) {
        val layoutManager = LinearLayoutManager(context)
        val recyclerView = view?.findViewById<RecyclerView>(R.id.shake_sdk_recycler_ui)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = adapter
        // Scrolling is left entirely to the RecyclerView itself. Fixed size means adapter changes
        // do not make it re-measure its own bounds.
        recyclerView?.isNestedScrollingEnabled = false
        recyclerView?.setHasFixedSize(true)

        itemDecoration?.let { recyclerView?.addItemDecoration(it) }
    }

    private fun setupToolbar() {
        // context!! throws if the fragment is not attached. It is only called from onViewCreated.
        val iconTint = ContextCompat.getColor(context!!, R.color.shake_sdk_icon_color_primary)
        val navIcon = ContextCompat.getDrawable(context!!, R.drawable.shake_sdk_ic_back)
        navIcon?.setTint(iconTint)

        val toolbarRoot = view?.findViewById<FrameLayout>(R.id.shake_sdk_toolbar_root)
        val toolbar = toolbarRoot?.findViewById<MaterialToolbar>(R.id.shake_sdk_toolbar)

        // The toolbar may be null, so every call in this block is null-guarded and is skipped if
        // it is missing.
        with(toolbar) {
            // Clears the menu before inflating it, so running setup again does not duplicate the
            // items.
            this?.menu?.clear()
            this?.inflateMenu(R.menu.shake_sdk_menu_activity_history)
            this?.navigationIcon = navIcon
            this?.setNavigationOnClickListener { navigateBack() }
            this?.menu?.findItem(R.id.shake_sdk_action_filter)?.setOnMenuItemClickListener {
                showFilterDialog()
                true
            }
            this?.menu?.findItem(R.id.shake_sdk_action_share)?.setOnMenuItemClickListener {
                // Sharing is asynchronous. The resulting file arrives through shareFileEvent and
                // is handled by shareFile.
                viewModel?.shareHistory()
                true
            }
            this?.menu?.findItem(R.id.shake_sdk_action_close)?.setOnMenuItemClickListener {
                close()
                true
            }
        }

        val title = toolbarRoot?.findViewById<TextView>(R.id.shake_sdk_toolbar_title)
        title?.text = context?.getString(R.string.shake_sdk_activity_history_screen_title)

        itemDecoration = DividerItemDecoration(title)
    }

    private fun showFilterDialog() {
        viewModel?.filterOptions?.let {
            val dialog = FilterDialog(R.string.shake_sdk_activity_history_dialog_filter_title, it)
            dialog.setOnFilterChangedListener { item, isChecked ->
                viewModel?.setFilterEnabled(item.id, isChecked)
            }
            // Each filter toggle goes straight to the view model as (item id, checked). The dialog
            // does nothing when the view model or its filter options are null.
            dialog.create(context).show()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        setupRecyclerView()

        // The provider is scoped to the shared owner, not this fragment, so it returns the same
        // NewTicketViewModel that other screens using that owner get.
        val provider = ViewModelProvider(viewModelStoreOwner, ViewModelProvider.NewInstanceFactory())
        reportViewModel = provider[NewTicketViewModel::class.java]

        // Falls back to an empty ShakeReport when the shared view model has no report.
        val report = reportViewModel?.shakeReport ?: ShakeReport()
        // The HistoryViewModel is scoped to this fragment, so it lives as long as the fragment and
        // not the shared owner.
        viewModel = ViewModelProvider(
            this,
            HistoryViewModelFactory(
                activity?.application!!,
                report,
                resourceProvider,
                hasUnreadTicketsUseCase
            )
        ).get(HistoryViewModel::class.java)

        // Observers are tied to viewLifecycleOwner, so they stop when the view is destroyed and
        // are added again if it is recreated.
        viewModel?.items?.observe(viewLifecycleOwner, ::showItems)

        // All seven section streams feed the same handler. Each emits a (section index, items)
        // pair.
        viewModel?.sectionUpdates?.observe(viewLifecycleOwner, ::onSectionUpdated)
        viewModel?.recentUpdates?.observe(viewLifecycleOwner, ::onSectionUpdated)
        viewModel?.olderUpdates?.observe(viewLifecycleOwner, ::onSectionUpdated)
        viewModel?.todayUpdates?.observe(viewLifecycleOwner, ::onSectionUpdated)
        viewModel?.weekUpdates?.observe(viewLifecycleOwner, ::onSectionUpdated)
        viewModel?.monthUpdates?.observe(viewLifecycleOwner, ::onSectionUpdated)
        viewModel?.yearUpdates?.observe(viewLifecycleOwner, ::onSectionUpdated)

        viewModel?.shareFileEvent?.observe(viewLifecycleOwner, ::shareFile)
        viewModel?.badgeVisibility?.observe(viewLifecycleOwner, ::setBadgeVisible)
    }
}
