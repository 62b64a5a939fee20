/*
 * Builds the history screen's list from one ShakeReport. refreshItems runs on creation and after
 * each filter change; it turns every event whose kind is not in hiddenKinds into a row under a
 * header and publishes the list in items. filterOptions reads the same set to show each kind of
 * kinds as on or off. shareHistory exports events to a file through shareFileEvent. A collector
 * started in init mirrors the unread-tickets flow into badgeVisibility.
 */
package com.syvinor.shake.internal

import android.app.Application
import android.content.Context
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.syvinor.shake.R
import com.syvinor.shake.internal.domain.models.ActivityEvent
import com.syvinor.shake.internal.domain.models.ShakeReport
import com.syvinor.shake.internal.helpers.LiveDataHelper
import com.syvinor.shake.internal.utils.TimeFormatter
import kotlinx.coroutines.launch
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class ResourceProvider(private val context: Context) {
    fun getString(@StringRes id: Int): String = context.getString(id)
}

internal data class CrashItem(val title: String)

internal interface SectionAdapter {
    fun updateSection(index: Int, items: ArrayList<CrashItem>)
}

/** The history screen has no section list, so section updates have nowhere to go. */
internal fun HistoryFragment.sectionAdapter(): SectionAdapter? = null

internal typealias SectionUpdates = LiveData<Pair<Int, ArrayList<CrashItem>>>

/** The report's recorded activity, one row per event; kinds switched off in the filter are left out. */
internal class HistoryViewModel(
    application: Application,
    private val report: ShakeReport,
    private val resourceProvider: ResourceProvider,
    hasUnreadTicketsUseCase: HasUnreadTicketsUseCase
) : AndroidViewModel(application) {

    val items = MutableLiveData<ScreenState>()
    val sectionUpdates: SectionUpdates = MutableLiveData()
    val recentUpdates: SectionUpdates = MutableLiveData()
    val olderUpdates: SectionUpdates = MutableLiveData()
    val todayUpdates: SectionUpdates = MutableLiveData()
    val weekUpdates: SectionUpdates = MutableLiveData()
    val monthUpdates: SectionUpdates = MutableLiveData()
    val yearUpdates: SectionUpdates = MutableLiveData()
    val shareFileEvent = LiveDataHelper<File>()
    val badgeVisibility = MutableLiveData<Boolean>()

    /** Event kinds by view type, in filter order. */
    private val kinds = linkedMapOf(
        17 to R.string.shake_sdk_history_user_actions,
        18 to R.string.shake_sdk_history_network_traffic,
        19 to R.string.shake_sdk_history_system_events,
        20 to R.string.shake_sdk_history_notifications,
        21 to R.string.shake_sdk_history_custom_logs,
        22 to R.string.shake_sdk_history_console_logs,
        23 to R.string.shake_sdk_history_screen_views
    )
    // Holds the view types that are switched off. Because it is a set, switching a kind off twice
    // leaves one entry, and switching it on removes it whatever the count.
    private val hiddenKinds = HashSet<Int>()

    // Built anew on each read, so it reflects hiddenKinds at that moment. Options come in the
    // insertion order of kinds, 17 to 23.
    val filterOptions: List<ToggleListDialogItem>
        get() = kinds.map { (type, title) -> ToggleListDialogItem(type, title, type !in hiddenKinds) }

    init {
        refreshItems()
        // viewModelScope cancels this collection when the view model is cleared. It runs on the
        // main dispatcher, so setting value directly is allowed.
        viewModelScope.launch {
            hasUnreadTicketsUseCase.invoke().collect { badgeVisibility.value = it }
        }
    }

    fun setFilterEnabled(id: Int, enabled: Boolean) {
        // Example: setFilterEnabled(18, false) adds 18, so the next list drops every
        // network-traffic row and filterOptions reports 18 as off. setFilterEnabled(18, true)
        // removes 18 again.
        if (enabled) hiddenKinds.remove(id) else hiddenKinds.add(id)
        refreshItems()
    }

    /** Writes every recorded event, one a line, to a text file and hands it on for sharing. */
    fun shareHistory() {
        // Locale.US keeps the timestamp's digits and separators the same whatever the device
        // locale.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val file = File(getApplication<Application>().filesDir, "shake/activity_history.txt")
        file.parentFile?.mkdirs()
        // hiddenKinds is not consulted, so filtered-out kinds are still written. Events whose type
        // has no entry in kinds map to null and are dropped by mapNotNull. Each line is the time,
        // the kind's title, a colon and the text.
        file.writeText(report.activityHistory.mapNotNull { event ->
            kinds[event.type]?.let {
                "${format.format(Date(event.timestamp))} ${resourceProvider.getString(it)}: ${event.text}\n"
            }
        }.joinToString(""))
        shareFileEvent.value = file
    }

    private fun refreshItems() {
        val state = ScreenState()
        state.items.add(HeaderItem(R.string.shake_sdk_activity_history_screen_title))
        // Indexes over the full history, not over the filtered rows, so a row's id stays its
        // position in the report whatever the filter hides.
        report.activityHistory.forEachIndexed { i, event ->
            if (event.type !in hiddenKinds) toComponent(i, event)?.let { state.items.add(it) }
        }
        items.value = state
    }

    /** The index in the history is the row's id. Rows have no tap action of their own. */
    private fun toComponent(i: Int, event: ActivityEvent): BaseComponent? {
        val text = "${TimeFormatter.format(event.timestamp)}  ${event.text}"
        // Types outside 17 to 23 return null and are left out of the list.
        return when (event.type) {
            17 -> UserActionComponent(text, i)
            18 -> NetworkTrafficComponent(text, i)
            19 -> ButtonComponent(text, {}, i)
            20 -> ClickableTextItem(text, {}, i)
            21 -> CustomLogsComponent(text, i)
            22 -> ConsoleLogItem(text, {}, i)
            23 -> TitleItem(text, {}, i)
            else -> null
        }
    }
}

internal class HistoryViewModelFactory(
    private val application: Application,
    private val report: ShakeReport,
    private val resourceProvider: ResourceProvider,
    private val hasUnreadTicketsUseCase: HasUnreadTicketsUseCase
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass.isAssignableFrom(HistoryViewModel::class.java)) { "Unknown ViewModel class" }
        return HistoryViewModel(application, report, resourceProvider, hasUnreadTicketsUseCase) as T
    }
}
