/*
 * Backs a new-ticket form by holding the description, email, chosen feedback type index and
 * attachment list, and publishing them to the view as a rebuilt ScreenState row list. Each row
 * gets callbacks into this class, and each one that changes state updates the fields, recomputes
 * whether submit is enabled and calls refreshScreen, so the whole list is rebuilt on every edit.
 * The init block loads the saved feedback type and email before the first build, then starts two
 * coroutines: one collects branding and rebuilds the screen, the other forwards unread-ticket
 * flags as badge events. sendFeedback saves the email and type, flags the report as user reported,
 * hands it to the repository with a ShakeReportInput, and then fires a one-shot event.
 */
package com.syvinor.shake.internal

import android.app.Application
import android.net.Uri
import android.text.InputType
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.syvinor.shake.R
import com.syvinor.shake.internal.domain.models.Attachment
import com.syvinor.shake.internal.domain.models.Branding
import com.syvinor.shake.internal.domain.models.ShakeReport
import com.syvinor.shake.internal.helpers.LiveDataHelper
import com.syvinor.shake.internal.utils.EmailValidator
import com.syvinor.shake.internal.utils.FeedbackTypeUtils
import com.syvinor.shake.internal.utils.Logger
import com.syvinor.shake.internal.utils.Preferences
import com.syvinor.shake.internal.utils.UriUtils
import com.syvinor.shake.report.FeedbackType
import kotlinx.coroutines.launch

/**
 * The ShakeReport is public and changed in place by sendFeedback, and feedbackTypes is the list
 * that selectedFeedbackTypeIndex points into.
 */
internal class NewTicketViewModel(
    application: Application,
    val shakeReport: ShakeReport,
    private val reportSender: ReportRepository,
    private val feedbackTypes: List<FeedbackType>,
    private val attachmentsBuilder: AttachmentsBuilder,
    private val hasUnreadTicketsUseCase: HasUnreadTicketsUseCase,
    private val observeBrandingUseCase: ObserveBrandingUseCase,
    private val saveFeedbackTypeUseCase: SaveFeedbackTypeUseCase,
    private val loadFeedbackTypeUseCase: LoadFeedbackTypeUseCase
) : AndroidViewModel(application) {

    // Live data
    val screenLiveData = MutableLiveData<ScreenState>()
    val brandingLiveData = MutableLiveData<Branding>()
    val submitEnabledLiveData = MutableLiveData<Boolean>()

    // Live data events
    val openFilePickerEvent = LiveDataHelper<Boolean>()
    val videoAttachmentEvent = LiveDataHelper<Attachment>()
    val imageAttachmentEvent = LiveDataHelper<Attachment>()
    val otherAttachmentEvent = LiveDataHelper<Attachment>()
    /**
     * Declared with the MutableLiveData type, so callers see only the base type even though the
     * object is a LiveDataHelper like the other events.
     */
    val feedbackPickerOpenedLiveData: MutableLiveData<Boolean> = LiveDataHelper<Boolean>()
    val inspectEvent = LiveDataHelper<Boolean>()
    val logoPressedEvent = LiveDataHelper<Boolean>()
    val fileSizeErrorEvent = LiveDataHelper<Long>()
    val fileLimitEvent = LiveDataHelper<Boolean>()
    val drawingPromptEvent = LiveDataHelper<Boolean>()
    val badgeEvent = LiveDataHelper<Boolean>()
    val ticketSentEvent = LiveDataHelper<Boolean>()

    /**
     * Shared mutable state: index-based callbacks read and remove by position here, and
     * refreshScreen maps this list in order into attachment rows.
     */
    val attachments = ArrayList<Attachment>()

    /**
     * Starts at 0 and is replaced in init by the stored value; it is persisted only when
     * sendFeedback runs.
     */
    private var selectedFeedbackTypeIndex = 0
    private var description: String = ""
    private var email: String = ""

    /**
     * Order matters: the type and email must be loaded before updateSubmitEnabled and
     * refreshScreen so the first screen shows them. Submit starts disabled because description is
     * still empty.
     */
    init {
        loadSelectedFeedbackType()
        loadSavedEmail()
        updateSubmitEnabled()
        refreshScreen()
        showDrawingPromptOnce()
        observeUnreadTickets()
        observeBranding()
    }

    fun sendFeedback() {
        Logger.debug("Send button pressed")
        // Preferences are written before the report is sent, so the email and type persist for the
        // next ticket.
        saveDefaultEmail()
        saveSelectedFeedbackType()
        // Set before send so the report handed to the repository already carries the user-reported
        // flag.
        shakeReport.isUserReported = true
        reportSender.send(shakeReport, buildTicketRequest())
        ticketSentEvent.setValue(true)
    }

    private fun onLogoPressed() {
        logoPressedEvent.setValue(true)
    }

    private fun onPickerPressed() {
        Logger.debug("Feedback picker pressed")
        feedbackPickerOpenedLiveData.setValue(true)
    }

    /**
     * A host-supplied AppInfo.emailField takes priority, so a typed email is only stored when none
     * is set, and loadSavedEmail reads it back next time.
     */
    private fun saveDefaultEmail() {
        // Save email if AppInfo email is not set
        if (AppInfo.emailField.isEmpty()) {
            Preferences.setString(getApplication<Application>(), "email_field", email)
        }
    }

    private fun saveSelectedFeedbackType() {
        saveFeedbackTypeUseCase.invoke(
            SaveFeedbackTypeUseCase.Params(selectedFeedbackTypeIndex)
        )
    }

    private fun buildTicketRequest(): ShakeReportInput {
        val selectedFeedbackTypeId = FeedbackTypeUtils.getFeedbackTypeId(
            feedbackTypes,
            selectedFeedbackTypeIndex
        )
        // A crash report or disabled feedback types send a null id, matching refreshScreen, which
        // hides the picker row in the same cases.
        val feedbackTypeId =
            if (AppInfo.isFeedbackTypeEnabled && !shakeReport.isCrashReport) selectedFeedbackTypeId else null

        return ShakeReportInput(
            feedbackTypeId,
            feedbackTypes,
            description,
            email,
            attachments
        )
    }

    fun buildFeedbackTypeItems(): List<FeedbackTypeItem> {
        return feedbackTypes.map {
            FeedbackTypeItem(
                it.id, it.icon, it.title, it.titleRes, it.tag
            )
        }
    }

    private fun updateSubmitEnabled() {
        // For example, "abc" with the email field enabled is invalid and disables submit, while a
        // blank email passes. If the field is disabled, the email is not checked at all. A
        // description of only spaces also keeps submit disabled.
        val isInputValid = EmailValidator.isEmailOrBlank(email)
                || !AppInfo.isEnableEmailField
        submitEnabledLiveData.value = description.isNotBlank() && isInputValid
    }

    fun showDrawingPromptOnce() {
        // The flag is written before the event fires, so the prompt shows at most once for as long
        // as the stored preference exists.
        if (!Preferences.getBoolean(getApplication<Application>(), "is_drawing_prompt_shown")) {
            Preferences.setBoolean(getApplication<Application>(), "is_drawing_prompt_shown", true)
            drawingPromptEvent.setValue(true)
        }
    }

    // Loading

    private fun loadSavedEmail() {
        val emailField = AppInfo.emailField
        val savedEmail = Preferences.getString(getApplication<Application>(), "email_field")
        // A non-empty AppInfo.emailField always wins over the previously saved value.
        email = if (emailField.isNotEmpty()) emailField else savedEmail
    }

    private fun loadSelectedFeedbackType() {
        selectedFeedbackTypeIndex = loadFeedbackTypeUseCase.invoke()
    }

    /**
     * Builds every component from current state and replaces the whole list. The rows are ordered
     * as header, optional picker, description, optional email, optional inspect, attachments and
     * logo.
     */
    fun refreshScreen() {
        val isCrashReport = shakeReport.isCrashReport
        val enableInspectScreen = AppInfo.isEnableInspectScreen
        val enableEmailField = AppInfo.isEnableEmailField
        val enableFeedbackType = AppInfo.isFeedbackTypeEnabled

        val headerItem = HeaderItem(
            R.string.shake_sdk_new_ticket_title
        )
        val feedbackTypeItem = ChoiceRow(
            R.string.shake_sdk_new_ticket_feedback_picker_title,
            buildFeedbackTypeItems(),
            FeedbackTypeUtils.getFeedbackTypeId(feedbackTypes, selectedFeedbackTypeIndex),
            ::onPickerPressed
        )
        val descriptionItem = TextComponent(
            R.string.shake_sdk_new_ticket_description_title,
            description,
            minLines = 4,
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
            onTextChanged = ::onDescriptionChanged
        )
        val emailItem = TextComponent(
            R.string.shake_sdk_new_ticket_email_title,
            email,
            maxLines = 1,
            inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            onTextChanged = ::onEmailChanged,
            validator = EmailValidator::isEmailOrBlank,
            errorMessage = R.string.shake_sdk_new_ticket_email_error
        )
        val attachmentsItem = ItemsComponent(
            buildAttachmentItems(attachments),
            ::onFileAttachPressed,
            ::onFileRemovePressed,
            ::onVideoAttachmentPressed,
            ::onImageAttachmentPressed,
            ::onOtherAttachmentPressed
        )
        val inspectItem =
            InspectButtonItem(R.string.shake_sdk_new_ticket_button_inspect, ::onInspectPressed)
        val logoItem =
            LogoItem(R.string.shake_sdk_logo_text, R.drawable.shake_sdk_ic_logo_small, ::onLogoPressed)

        // Make screen items from components
        val screenItems = ScreenState()
        screenItems.items.add(headerItem)
        // The picker row needs both the feedback-type setting and a non-crash report.
        if (enableFeedbackType && !isCrashReport) {
            screenItems.items.add(feedbackTypeItem)
        }
        screenItems.items.add(descriptionItem)
        if (enableEmailField) {
            screenItems.items.add(emailItem)
        }
        if (enableInspectScreen) {
            screenItems.items.add(inspectItem)
        }
        screenItems.items.add(attachmentsItem)
        screenItems.items.add(logoItem)

        screenLiveData.value = screenItems
    }

    private fun buildAttachmentItems(attachments: List<Attachment>): List<AttachmentItem> {
        // Each attachment becomes a row of its own kind. If none of the three flags is set, it
        // becomes a plain AttachmentItem. If several are set, the later check wins, so other wins
        // over image and image wins over video. The add button is appended after all attachment
        // rows.
        val attachmentItems = attachments.map {
            var attachment: AttachmentItem = AttachmentItem()
            if (it.isVideo) {
                attachment = FilesVideoItem(it.id, it.copy())
            }
            if (it.isImage) {
                attachment = FilesImageItem(it.id, it.copy())
            }
            if (it.isOther) {
                attachment = FilesOtherItem(it.id, it.copy())
            }
            attachment
        }.toMutableList()
        // Add "attach files button"
        attachmentItems.add(AddAttachmentItem())
        return attachmentItems
    }

    private fun observeBranding() {
        viewModelScope.launch {
            // Each emission stores the branding and then rebuilds the screen.
            observeBrandingUseCase.invoke().collect {
                brandingLiveData.value = it
                refreshScreen()
            }
        }
    }

    private fun observeUnreadTickets() {
        viewModelScope.launch {
            hasUnreadTicketsUseCase.invoke().collect {
                // Each value from the unread-ticket flow is passed through unchanged as a badge
                // event.
                badgeEvent.setValue(it)
            }
        }
    }

    // Listeners

    fun selectFeedbackType(index: Int) {
        Logger.debug("Feedback type selected")
        // The selection is stored and the screen rebuilt so the ChoiceRow shows the new id. It is
        // saved only on send.
        selectedFeedbackTypeIndex = index
        refreshScreen()
    }

    private fun onDescriptionChanged(value: String) {
        // Each keystroke updates submit state and rebuilds the screen with the new text.
        description = value
        updateSubmitEnabled()
        refreshScreen()
    }

    private fun onEmailChanged(value: String) {
        // Same flow as the description: it revalidates the email for submit and then rebuilds.
        email = value
        updateSubmitEnabled()
        refreshScreen()
    }

    private fun onFileAttachPressed() {
        Logger.debug("File attach pressed")
        // The check is at least 10, so with 10 attachments the limit event fires and with 9 the
        // picker opens.
        if (attachments.size >= 10) {
            Logger.warning("File number limit reached.")
            fileLimitEvent.setValue(true)
        } else openFilePickerEvent.setValue(true)
    }

    private fun onInspectPressed() {
        Logger.debug("Inspect button pressed")
        inspectEvent.setValue(true)
    }

    private fun onFileRemovePressed(index: Int) {
        Logger.debug("File removed pressed: $index")
        // Removing shifts later attachments down one position, and the rebuild gives the rows
        // matching indexes.
        attachments.removeAt(index)
        refreshScreen()
    }

    private fun onVideoAttachmentPressed(index: Int) {
        Logger.debug("Video attachment pressed: $index")
        videoAttachmentEvent.setValue(attachments[index])
    }

    private fun onImageAttachmentPressed(index: Int) {
        Logger.debug("Image attachment pressed: $index")
        imageAttachmentEvent.setValue(attachments[index])
    }

    private fun onOtherAttachmentPressed(index: Int) {
        Logger.debug("Other attachment pressed: $index")
        otherAttachmentEvent.setValue(attachments[index])
    }

    // Additions

    fun addScreenshotAttachment(path: String) {
        // Skips a path already attached, comparing by originalFile. A null result from the builder
        // adds nothing and leaves the screen as it is.
        if (attachments.none { it.originalFile == path }) {
            Logger.debug("Adding screenshot attachment: $path")
            val attachment = attachmentsBuilder.fromPath(path)
            if (attachment != null) {
                attachments.add(attachment)
                refreshScreen()
            }
        }
    }

    fun addVideoAttachment(path: String) {
        // Same rule as screenshots: duplicate paths and null builder results are ignored.
        if (attachments.none { it.originalFile == path }) {
            Logger.debug("Adding video attachment: $path")
            val attachment = attachmentsBuilder.fromVideoPath(path)
            if (attachment != null) {
                attachments.add(attachment)
                refreshScreen()
            }
        }
    }

    fun addOtherAttachment(uri: Uri) {
        val fileSize = UriUtils.getFileSize(getApplication<Application>(), uri)
        // 10 * 1024 * 1024 = 10,485,760 bytes, and a file of exactly that size is rejected too.
        // The limit is reported to the view through fileSizeErrorEvent.
        if (fileSize >= 10 * 1024 * 1024) {
            Logger.warning("File size is too large.")
            fileSizeErrorEvent.setValue(10L * 1024 * 1024)
            return
        }
        Logger.debug("Adding other attachment: $uri")
        // Unlike the path-based additions, there is no duplicate check here. Only the size limit
        // above filters what is added.
        val attachment = attachmentsBuilder.fromUri(uri)
        if (attachment != null) {
            attachments.add(attachment)
            refreshScreen()
        }
    }
}
