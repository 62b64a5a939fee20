/*
 * Serves as a single global registry: init builds one shared instance of each repository, tracker
 * and long-lived helper from the Application, and the accessors hand them out. The order inside
 * init follows dependencies, so each constructor only receives objects already created above it.
 * Some accessors return those shared instances, while others build a new use case, mapper or
 * helper around them on each call. Any accessor that reads a lateinit field throws
 * UninitializedPropertyAccessException if called before init.
 */
package com.syvinor.shake.internal

import android.app.Application
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.syvinor.shake.internal.helpers.BackgroundObserver
import com.syvinor.shake.internal.shake.recording.ScreenRecordingManager

/**
 * The one place that wires the SDK: init creates the real classes with the Application, and the
 * accessors hand them to the screens and the start.
 */
internal object ServiceLocator {
    private lateinit var app: Application

    /** Holds the new-ticket screen's NewTicketViewModel for the screens that share it. */
    private val newTicketStore = ViewModelStore()
    /**
     * Screens pass this owner to ViewModelProvider, so they get the same NewTicketViewModel from
     * newTicketStore rather than one tied to a single fragment.
     */
    private val newTicketStoreOwner = object : ViewModelStoreOwner {
        override fun getViewModelStore() = newTicketStore
    }

    private lateinit var database: SqliteDatabase
    private lateinit var userRepository: UserRepositoryImpl
    private lateinit var ticketRepository: TicketRepository
    private lateinit var authRepository: AuthRepositoryImpl
    private var authenticateUseCase: AuthenticateUseCase? = null
    private lateinit var fetchTicketsUseCase: FetchTicketsUseCase
    private lateinit var reportManager: ReportManager
    private lateinit var reportObservables: ReportObservables
    private lateinit var reportStorage: ReportStorage
    private lateinit var reportBuilder: ReportBuilder
    private lateinit var reportRepository: ReportRepository
    private lateinit var filesProvider: FilesProvider
    lateinit var screenProvider: ScreenProvider
        private set
    lateinit var touchTracker: TouchTracker
        private set
    lateinit var backgroundObserver: BackgroundObserver
        private set
    lateinit var screenshotCapturer: ScreenshotCapturer
        private set
    lateinit var screenRecordingManager: ScreenRecordingManager
        private set
    /**
     * Created with the object rather than in init, so views registered before init are kept and a
     * later init does not drop them.
     */
    val weakViewRegistry = WeakViewRegistry()
    private lateinit var notificationHelper: NotificationHelper
    private lateinit var chatNotificationUseCase: ChatNotificationUseCase
    private lateinit var chatWebSocket: ChatWebSocket

    fun init(application: Application) {
        app = application
        // Clearing calls onCleared on every stored view model and empties the store, so a repeated
        // init does not hand out view models wired to the previous objects.
        newTicketStore.clear()
        database = SqliteDatabase(application)
        userRepository = UserRepositoryImpl(UserDatabase(application), ApiClients.shakeApi, UserMapper())
        ticketRepository = TicketRepository(database, ApiClients.shakeApi, userRepository)
        authRepository = AuthRepositoryImpl(
            ApiClients.authApi,
            ApiClients.shakeApi,
            BooleanStorage(application, "app_registered"),
            BooleanStorage(application, "app_archived"),
        )
        authenticateUseCase = AuthenticateUseCase(authRepository, RegisterAppUseCase(authRepository))
        fetchTicketsUseCase = FetchTicketsUseCase(ticketRepository, userRepository)
        reportManager = ReportManager()
        reportObservables = ReportObservables()
        reportStorage = ReportStorage()
        filesProvider = FilesProvider(application)
        touchTracker = TouchTracker()
        // screenProvider receives the tracker just made, which ReportBuilder also reads later, so
        // both work on one instance.
        screenProvider = ScreenProvider(application, touchTracker)
        backgroundObserver = BackgroundObserver(application)
        screenshotCapturer = ScreenshotCapturer(filesProvider, ScreenshotObfuscator(weakViewRegistry))
        screenRecordingManager = ScreenRecordingManager(application, filesProvider)
        // This line must follow screenProvider, screenshotCapturer, touchTracker and
        // backgroundObserver, which it receives.
        reportBuilder = ReportBuilder(screenProvider, screenshotCapturer, touchTracker, backgroundObserver)
        // Shares reportManager and reportObservables with observePendingTicketsUseCase, so reports
        // sent here are the ones that use case reports as pending.
        reportRepository = ReportRepository(
            ApiClients.shakeApi, reportManager, reportObservables, userRepository, fetchTicketsUseCase
        )
        notificationHelper = NotificationHelper(application)
        chatNotificationUseCase = ChatNotificationUseCase(notificationHelper)
        // The socket and the counter wrapped around fetchTicketsUseCase share the one instance
        // built above.
        chatWebSocket = ChatWebSocket(
            userRepository, ticketRepository, chatNotificationUseCase, TicketFetchCounter(fetchTicketsUseCase),
            fetchTicketsUseCase,
        )
    }

    fun application(): Application = app
    /**
     * Drops the shared new-ticket view model, so the next screen to ask for it gets a fresh one.
     */
    fun clearNewTicket() = newTicketStore.clear()
    fun authenticateUseCase(): AuthenticateUseCase? = authenticateUseCase
    fun userRepository(): UserRepository = userRepository
    fun ticketRepository(): TicketRepository = ticketRepository
    fun fetchTicketsUseCase(): FetchTicketsUseCase = fetchTicketsUseCase
    fun initTicketsUseCase() = InitTicketsUseCase(fetchTicketsUseCase, ticketRepository)
    fun syncUserUseCase() = SyncUserUseCase(userRepository)
    fun updateUserIdUseCase() = UpdateUserIdUseCase(userRepository, syncUserUseCase())
    fun chatNotificationUseCase() = chatNotificationUseCase
    fun chatSynchronizer() = ChatSynchronizer(backgroundObserver, fetchTicketsUseCase)
    fun chatWebSocket() = chatWebSocket
    fun chatSocketConnector() = ChatSocketConnector(chatWebSocket, userRepository)
    /**
     * Built anew on each call. authenticateUseCase!! means this is only usable after init.
     */
    fun shakeReportOpener() = ShakeReportOpener(
        screenProvider, FeatureFlagProvider(), touchTracker, screenRecordingManager,
        reportStorage, reportBuilder, authenticateUseCase!!,
    )
    fun filesProvider() = filesProvider

    fun viewModelStoreOwner(): ViewModelStoreOwner? = newTicketStoreOwner
    fun reportRepository(): ReportRepository? = reportRepository
    /**
     * attachmentsBuilder and the feedback-type use cases below make a new object on each call,
     * unlike the repositories above.
     */
    fun attachmentsBuilder(): AttachmentsBuilder? = AttachmentsBuilder(app, filesProvider)
    fun reportStorage(): ReportStorage? = reportStorage
    fun saveFeedbackTypeUseCase(): SaveFeedbackTypeUseCase? = SaveFeedbackTypeUseCase(FeedbackTypeStorage(app))
    fun loadFeedbackTypeUseCase(): LoadFeedbackTypeUseCase? = LoadFeedbackTypeUseCase(FeedbackTypeStorage(app))
    fun submitNewTicketUseCase() = SubmitNewTicketUseCase(reportBuilder, reportStorage)
    fun resourceProvider(): ResourceProvider = ResourceProvider(app)

    fun chatSenderMapper(): ChatSenderMapper? = ChatSenderMapper()
    fun chatRecipientMapper(): ChatRecipientMapper? = ChatRecipientMapper()
    /**
     * Mappers and most use cases are rebuilt per call around the shared ticketRepository,
     * userRepository and report objects.
     */
    fun pendingItemMapper() = PendingItemMapper()
    fun ticketItemMapper() = TicketItemMapper()
    fun getBrandingUseCase() = GetBrandingUseCase(ticketRepository)
    fun observeBrandingUseCase(): ObserveBrandingUseCase? = ObserveBrandingUseCase(ticketRepository)
    fun observeTicketUseCase(): ObserveTicketUseCase? = ObserveTicketUseCase(ticketRepository)
    fun observeTicketsUseCase() = ObserveTicketsUseCase(ticketRepository)
    fun observePendingTicketsUseCase() =
        ObservePendingTicketsUseCase(reportManager, ReportMapper(), reportObservables)
    fun getChatMessagesUseCase(): GetChatMessagesUseCase? = GetChatMessagesUseCase(ticketRepository, userRepository)
    fun observeChatParticipantsUseCase(): ObserveChatParticipantsUseCase? = ObserveChatParticipantsUseCase(ticketRepository)
    fun hasUnreadTicketsUseCase(): HasUnreadTicketsUseCase? = HasUnreadTicketsUseCase(ticketRepository)
    fun clearChatNotificationsUseCase(): ClearChatNotificationsUseCase? = ClearChatNotificationsUseCase(app)
    fun sendChatMessageUseCase(): SendChatMessageUseCase? = SendChatMessageUseCase(ticketRepository)
    fun syncChatMessageUseCase(): SyncChatMessageUseCase? = SyncChatMessageUseCase(ticketRepository)
    fun sendReadReceiptUseCase(): SendReadReceiptUseCase? = SendReadReceiptUseCase(ticketRepository)
}
