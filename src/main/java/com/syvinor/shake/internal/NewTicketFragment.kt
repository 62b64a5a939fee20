/*
 * Builds the screen where a user writes a new ticket. It takes shared services from
 * ServiceLocator, gets a NewTicketViewModel through FeedbackViewModelFactory, and reacts to the
 * view model's LiveData. Those updates refresh the attachment list, the submit button, the toolbar
 * badge and the branding color, or open dialogs and hand navigation to the navigator. User input
 * flows the other way: the toolbar, the submit button, the option dialogs and the file-picker
 * result call into the view model or the navigator. Order matters in onViewCreated: setupToolbar
 * creates the item decoration that setupRecyclerView reads, and the observers are registered
 * before the stored screenshot and video are added.
 */
package com.syvinor.shake.internal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.syvinor.shake.R
import com.syvinor.shake.internal.domain.models.Attachment
import com.syvinor.shake.internal.domain.models.Branding
import com.syvinor.shake.internal.domain.models.ShakeReport
import com.syvinor.shake.internal.helpers.DividerItemDecoration
import com.syvinor.shake.internal.utils.ActivityHelper
import com.syvinor.shake.internal.utils.ColorUtils
import com.syvinor.shake.internal.utils.FileUriUtils
import com.syvinor.shake.internal.utils.Logger
import com.syvinor.shake.internal.utils.UrlUtils
import com.syvinor.shake.ui.base.BaseFragment
import java.io.File

internal class NewTicketFragment :
    BaseFragment(R.layout.shake_sdk_new_ticket_fragment) {

    /**
     * Each service is resolved when the fragment object is constructed. Because of the !!
     * operator, construction throws NullPointerException if ServiceLocator returns null for any of
     * them, so the locator must be filled before this fragment is created.
     */
    private val viewModelStoreOwner = ServiceLocator.viewModelStoreOwner()!!
    private val reportRepository = ServiceLocator.reportRepository()!!
    private val attachmentsBuilder = ServiceLocator.attachmentsBuilder()!!
    private val reportStorage = ServiceLocator.reportStorage()!!
    private val hasUnreadTicketsUseCase = ServiceLocator.hasUnreadTicketsUseCase()!!
    private val observeBrandingUseCase = ServiceLocator.observeBrandingUseCase()!!
    private val saveFeedbackTypeUseCase = ServiceLocator.saveFeedbackTypeUseCase()!!
    private val loadFeedbackTypeUseCase = ServiceLocator.loadFeedbackTypeUseCase()!!
    /**
     * Read once at construction, so later changes to the configuration are not seen by this
     * instance.
     */
    private val feedbackTypes = AppInfo.getConfiguration().feedbackTypes

    /**
     * Stays null until onViewCreated, so any earlier call through viewModel?. does nothing.
     */
    private var viewModel: NewTicketViewModel? = null
    /**
     * Set in setupToolbar and read in setupRecyclerView; if it is still null there, no decoration
     * is added.
     */
    private var itemDecoration: DividerItemDecoration? = null

    /**
     * Lives as long as the fragment and outlives its view; setupRecyclerView attaches it again to
     * each new RecyclerView.
     */
    private val attachmentsAdapter = AttachmentsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! operator throws if the fragment has no activity at this point.
        ActivityHelper.configure(activity!!)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar()
        setupRecyclerView()
        setupSubmitButton()

        // A missing path becomes an empty string, so the add calls below always receive a String.
        val screenshotPath = reportStorage.screenshot.orEmpty()

        val videoPath = reportStorage.video.orEmpty()

        // Falls back to an empty report when none was stored
        val fragmentReport = reportStorage.report ?: ShakeReport()

        val factory = FeedbackViewModelFactory(
            activity?.application!!,
            fragmentReport,
            reportRepository,
            feedbackTypes,
            attachmentsBuilder,
            hasUnreadTicketsUseCase,
            observeBrandingUseCase,
            saveFeedbackTypeUseCase,
            loadFeedbackTypeUseCase
        )

        // The view model is scoped to the shared viewModelStoreOwner rather than to this fragment.
        // While that store still holds an instance, get returns it and the factory is not used, so
        // fragmentReport only matters on first creation.
        viewModel = ViewModelProvider(viewModelStoreOwner, factory).get(NewTicketViewModel::class.java)

        // Every observer is bound to viewLifecycleOwner, so it is removed when the view is
        // destroyed and registered again on the next onViewCreated.
        viewModel?.screenLiveData?.observe(viewLifecycleOwner) { state ->
            updateAttachments(state)
        }
        viewModel?.openFilePickerEvent?.observe(viewLifecycleOwner) { showAddAttachmentDialog(it) }
        viewModel?.videoAttachmentEvent?.observe(viewLifecycleOwner) { onOpenAttachment(it) }
        viewModel?.imageAttachmentEvent?.observe(viewLifecycleOwner) { onEditAttachment(it) }
        viewModel?.otherAttachmentEvent?.observe(viewLifecycleOwner) { onOpenAttachment(it) }
        viewModel?.feedbackPickerOpenedLiveData?.observe(viewLifecycleOwner) { showFeedbackTypeDialog(it) }
        viewModel?.inspectEvent?.observe(viewLifecycleOwner) { onDetailsChanged(it) }
        viewModel?.logoPressedEvent?.observe(viewLifecycleOwner) { openLogoLink(it) }
        viewModel?.fileSizeErrorEvent?.observe(viewLifecycleOwner) { showAttachmentSizeLimit(it) }
        viewModel?.fileLimitEvent?.observe(viewLifecycleOwner) { showAttachmentsLimitDialog(it) }
        viewModel?.drawingPromptEvent?.observe(viewLifecycleOwner) { showDrawingInfoDialog(it) }
        viewModel?.badgeEvent?.observe(viewLifecycleOwner) { setBadgeVisible(it) }
        viewModel?.ticketSentEvent?.observe(viewLifecycleOwner) { onRefreshRequested(it) }
        viewModel?.submitEnabledLiveData?.observe(viewLifecycleOwner) { setSubmitEnabled(it) }
        viewModel?.brandingLiveData?.observe(viewLifecycleOwner) { b ->
            applyBranding(b)
        }

        // Runs after the observers exist and on every view creation, so the view model receives
        // the stored paths again each time the view is rebuilt.
        viewModel?.addScreenshotAttachment(screenshotPath)
        viewModel?.addVideoAttachment(videoPath)

        viewModel?.showDrawingPromptOnce()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches openFilePicker. Cancelled picks, results without data and results
        // whose data URI is null are all ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data
            if (uri != null) {
                viewModel?.addOtherAttachment(uri)
            }
        }
    }

    private fun setupToolbar() {
        val toolbarView = view?.findViewById<FrameLayout>(R.id.shake_sdk_toolbar_root)

        val toolbar = toolbarView?.findViewById<MaterialToolbar>(R.id.shake_sdk_toolbar)
        val toolbarTitle = toolbarView?.findViewById<TextView>(R.id.shake_sdk_toolbar_title)

        // The !! operator throws if the fragment is detached; this is reached from onViewCreated,
        // when a context exists.
        val primaryColor = ContextCompat.getColor(context!!, R.color.shake_sdk_icon_color_primary)
        val backIcon = ContextCompat.getDrawable(context!!, R.drawable.shake_sdk_ic_back)
        backIcon?.setTint(primaryColor)

        toolbar?.navigationIcon = backIcon
        toolbar?.setNavigationOnClickListener { onBackClicked(it) }
        // Returning true from the handler consumes the menu click.
        toolbar?.menu?.findItem(R.id.shake_sdk_action_close)?.setOnMenuItemClickListener {
            onCloseMenuClicked(it)
        }

        toolbarTitle?.text = context?.getString(R.string.shake_sdk_new_ticket_title)

        // Built here rather than in setupRecyclerView because it depends on the toolbar title
        // view.
        itemDecoration = DividerItemDecoration(toolbarTitle)
    }

    private fun setBadgeVisible(visible: Boolean) {
        val toolbarView = view?.findViewById<FrameLayout>(R.id.shake_sdk_toolbar_root)
        // Returns quietly when the view, the toolbar root or the badge cannot be found.
        val badge = toolbarView?.findViewById<ImageView>(R.id.shake_sdk_toolbar_badge) ?: return
        badge.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(context)

        val rv = view?.findViewById<RecyclerView>(R.id.shake_sdk_recycler_ui)
        rv?.layoutManager = layoutManager
        rv?.adapter = attachmentsAdapter

        itemDecoration?.let {
            rv?.addItemDecoration(it)
        }
    }

    private fun setupSubmitButton() {
        val submitButton = view?.findViewById<MaterialButton>(R.id.shake_sdk_submit_button)

        submitButton?.setOnClickListener {
            viewModel?.sendFeedback()
        }
    }

    private fun updateAttachments(state: ScreenState) {
        attachmentsAdapter.submitList(state.items)
    }

    private fun applyBranding(branding: Branding) {
        // Does nothing while the fragment has no context.
        context?.let { ctx ->
            val color = ColorUtils.resolveColor(ctx, branding.color)
            val submit = view?.findViewById<MaterialButton>(R.id.shake_sdk_submit_button)
            submit?.setBackgroundColor(color)
        }
    }

    private fun setSubmitEnabled(enabled: Boolean) {
        val submitButton = view?.findViewById<MaterialButton>(R.id.shake_sdk_submit_button)
        submitButton?.let {
            // Disabling both dims the button to 30% opacity and blocks clicks through isEnabled.
            if (enabled) {
                it.alpha = 1.0f
            } else {
                it.alpha = 0.3f
            }

            it.isEnabled = enabled
        }
    }

    private fun showFeedbackTypeDialog(show: Boolean) {
        val items = viewModel?.buildFeedbackTypeItems()?.map {
            // A titleRes of 0 counts as no resource, and the lookup is skipped without a context;
            // either case leaves label null.
            val label = it.titleRes.takeIf { id -> id != 0 && context != null }?.let { id ->
                requireContext().getString(id)
            }

            // A literal title wins over the resource label, and if neither exists the entry is
            // shown with an empty string. For example, title null with a valid titleRes shows the
            // localized text.
            val value = it.title ?: label.orEmpty()
            OptionItem(it.id, value, it.iconRes)
        } ?: return

        val dialog = OptionsDialog(R.string.shake_sdk_dialog_feedback_type_title, items)
        dialog.setOnOptionSelected { item ->
            viewModel?.selectFeedbackType(item.id)
        }
        dialog.create(context).show()
    }

    private fun showAddAttachmentDialog(show: Boolean) {
        val items = ArrayList<OptionItem>()
        // The three options carry OptionType ids, and the selection handler below dispatches on
        // the same ids.
        items.add(
            OptionItem(
                OptionType.GRAB_SCREENSHOT,
                context?.getString(R.string.shake_sdk_dialog_add_attachment_grab_screenshot)!!,
                R.drawable.shake_sdk_ic_add_attachment_grab_screenshot
            )
        )
        items.add(
            OptionItem(
                OptionType.RECORD_SCREEN,
                context?.getString(R.string.shake_sdk_dialog_add_attachment_record_screen)!!,
                R.drawable.shake_sdk_ic_add_attachment_record_screen
            )
        )
        items.add(
            OptionItem(
                OptionType.BROWSE_LOCATIONS,
                context?.getString(R.string.shake_sdk_dialog_add_attachment_browse_locations)!!,
                R.drawable.shake_sdk_ic_add_attachment_browse_locations
            )
        )

        val dialog = OptionsDialog(R.string.shake_sdk_dialog_add_attachment_title, items)
        dialog.setOnOptionSelected { item ->
            when (item.id) {
                OptionType.GRAB_SCREENSHOT -> startScreenshot()
                OptionType.RECORD_SCREEN -> startScreenRecording()
                OptionType.BROWSE_LOCATIONS -> openFilePicker()
            }
        }
        dialog.create(context).show()
    }

    private fun showAttachmentSizeLimit(maxSizeBytes: Long) {
        val title = context?.getString(R.string.shake_sdk_dialog_attachments_size_limit_title)
        // The byte limit becomes whole megabytes by integer division, rounding down. For example,
        // 15728640 gives 15, while 5000000 gives 4.
        val message = context?.getString(
            R.string.shake_sdk_dialog_attachments_size_limit_message,
            "10",
            (maxSizeBytes / (1024 * 1024)).toString()
        )
        val buttonText = context?.getString(R.string.shake_sdk_dialog_attachments_limit_button)
        val dialog = ShakeDialog(title, message, buttonText)
        dialog.create(context).show()
    }

    private fun showAttachmentsLimitDialog(show: Boolean) {
        val title = context?.getString(R.string.shake_sdk_dialog_attachments_num_limit_title)
        val message = context?.getString(
            R.string.shake_sdk_dialog_attachments_num_limit_message,
            "10"
        )
        val buttonText = context?.getString(R.string.shake_sdk_dialog_attachments_limit_button)
        val dialog = ShakeDialog(title, message, buttonText)
        dialog.create(context).show()
    }

    private fun showDrawingInfoDialog(show: Boolean) {
        val title = context?.getString(R.string.shake_sdk_dialog_drawing_info_title)
        val message = context?.getString(R.string.shake_sdk_dialog_drawing_info_message)
        val buttonText = context?.getString(R.string.shake_sdk_dialog_drawing_info_button)
        val dialog = ShakeDialog(title, message, buttonText)
        dialog.create(context).show()
    }

    private fun openLogoLink(open: Boolean) {
        val logoLink = activity?.getString(R.string.shake_sdk_logo_link)
        // The link is only opened while an activity is attached; otherwise activity?. yields null
        // and nothing happens.
        if (logoLink != null) {
            UrlUtils.openUrl(activity!!, logoLink)
        }
    }

    private fun onBackClicked(v: View?) {
        navigateBack()
    }

    private fun onCloseMenuClicked(item: MenuItem?): Boolean {
        close()
        return true
    }

    private fun onRefreshRequested(refresh: Boolean) {
        // Each navigator call goes through getNavigator()?., so nothing happens when no navigator
        // is returned.
        getNavigator()?.refresh()
    }

    private fun onDetailsChanged(details: Boolean) {
        getNavigator()?.showDetails()
    }

    private fun onOpenAttachment(attachment: Attachment) {
        openFile(attachment.editingFile, attachment.mimeType)
    }

    private fun onEditAttachment(attachment: Attachment) {
        getNavigator()?.editAttachment(attachment)
    }

    private fun startScreenshot() {
        getNavigator()?.grabScreenshot()
    }

    private fun startScreenRecording() {
        getNavigator()?.recordScreen()
    }

    private fun openFilePicker() {
        val intent = UrlUtils.createPickFileIntent("")
        // Request code 1 must stay in step with the check in onActivityResult.
        startActivityForResult(intent, 1)
    }

    private fun openFile(filePath: String?, mimeType: String?) {
        // Failures are logged and not rethrown. These include a null path (the File constructor
        // throws), a missing context, a URI the FileUriUtils helper cannot build, or no app to
        // handle the intent.
        try {
            val uri = FileUriUtils.getUriForFile(context!!, File(filePath))
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, mimeType)
            // Lets the app that receives the intent read the content URI it is given.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
        } catch (t: Exception) {
            Logger.error("Failed to open file", t)
        }
    }

    /**
     * The values only need to be distinct, since they serve both as OptionItem ids and as the
     * cases in the selection handler.
     */
    private object OptionType {
        const val GRAB_SCREENSHOT = 0
        const val RECORD_SCREEN = 1
        const val BROWSE_LOCATIONS = 2
    }
}
