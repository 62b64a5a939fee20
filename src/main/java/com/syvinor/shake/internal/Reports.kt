package com.syvinor.shake.internal

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.webkit.MimeTypeMap
import com.syvinor.shake.internal.domain.models.ShakeReport
import com.syvinor.shake.internal.domain.models.Ticket
import com.syvinor.shake.internal.helpers.BackgroundObserver
import com.syvinor.shake.internal.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

/** What the next new-ticket screen opens with. */
internal class ReportStorage {
    var video: String? = null
    var screenshot: String? = null
    var report: ShakeReport? = null
}

internal class ReportResult(val video: String?, val screenshot: String?, val report: ShakeReport)

/** A new report holds the host's recorded activity and, when asked, a screenshot of its screen. */
internal class ReportBuilder(
    private val screenProvider: ScreenProvider,
    private val screenshotCapturer: ScreenshotCapturer,
    private val touchTracker: TouchTracker,
    private val backgroundObserver: BackgroundObserver,
) {
    suspend fun buildReport(hasScreenshot: Boolean, hasVideo: Boolean, hasLogs: Boolean): ReportResult {
        val report = ShakeReport()
        if (hasLogs) {
            // Events from three sources are merged and sorted by timestamp, so the history reads
            // in time order whichever source recorded an event.
            report.activityHistory.addAll(
                (screenProvider.events + touchTracker.events + backgroundObserver.events).sortedBy { it.timestamp }
            )
        }
        // The activity is held weakly; once it is gone, get returns null and the report has no
        // screenshot.
        val activity = screenProvider.currentActivity()?.get()
        val screenshot = if (hasScreenshot && activity != null) {
            // Drawing views has to happen on the main thread, so capture switches there even when
            // the caller runs elsewhere.
            withContext(Dispatchers.Main) { screenshotCapturer.captureScreenshot(activity) }
        } else null
        // The SDK records no video of its own; a recording is added from the new-ticket screen.
        return ReportResult(null, screenshot, report)
    }
}

/** Reports the user sent that the server has not received yet. */
internal class ReportManager {
    /**
     * A copy-on-write list lets the upload coroutine add and remove reports while other threads
     * iterate it without a ConcurrentModificationException.
     */
    val pendingReports: MutableList<ShakeReport> = java.util.concurrent.CopyOnWriteArrayList()
}

internal class ReportObservables {
    private val changes = MutableStateFlow(false)
    fun observe(): Flow<Boolean> = changes
    /**
     * A StateFlow only emits a value that differs from its current one, so each notification has
     * to change the stored value.
     */
    fun notifyChanged() = changes.toggle()
}

internal class ReportMapper {
    fun map(reports: List<ShakeReport>): List<Ticket> = reports.map { Ticket(it.id, it.description) }
}

/** Keeps the report pending until the server has it, then fetches the tickets, the new one among them. */
internal class ReportRepository(
    private val api: ShakeApi,
    private val reportManager: ReportManager,
    private val reportObservables: ReportObservables,
    private val userRepository: UserRepository,
    private val fetchTicketsUseCase: FetchTicketsUseCase,
) {
    private val scope = CoroutineScope(Dispatchers.IO)

    fun send(report: ShakeReport, input: ShakeReportInput) {
        report.description = input.description
        reportManager.pendingReports.add(report)
        reportObservables.notifyChanged()
        scope.launch {
            try {
                // listOfNotNull drops feedback_type_id when no type was chosen. Every field is
                // sent as a text/plain part, and the history goes as one line per event, timestamp
                // then text.
                val fields = listOfNotNull(
                    "description" to input.description,
                    "email" to input.email,
                    input.feedbackTypeId?.let { "feedback_type_id" to it.toString() },
                    "user_id" to (userRepository.getUser()?.userId ?: ""),
                    "activity_history" to report.activityHistory.joinToString("\n") { "${it.timestamp} ${it.text}" },
                ).associate { (k, v) -> k to v.toRequestBody("text/plain".toMediaTypeOrNull()) }
                // The marked copy takes precedence over the original file. Paths whose file no
                // longer exists are skipped rather than failing the upload.
                val files = input.attachments.mapNotNull { it.editingFile ?: it.originalFile }.map(::File)
                    .filter { it.exists() }
                    .map {
                        // Example: shot.png gives extension png and type image/png. An unknown
                        // extension gives null, so the part carries no content type.
                        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.extension)
                        MultipartBody.Part.createFormData("files", it.name, it.asRequestBody(type?.toMediaTypeOrNull()))
                    }
                if (api.sendReport(fields, files).isSuccessful) {
                    reportManager.pendingReports.remove(report)
                    reportObservables.notifyChanged()
                    fetchTicketsUseCase.execute()
                }
            } catch (e: Exception) {
                Logger.error("Sending report failed; it stays pending.", e)
            }
        }
    }
}

internal object ScreenshotHelper {
    fun captureBitmap(activity: Activity): Bitmap {
        val view = activity.window.decorView
        // createBitmap rejects a zero width or height, which a view not yet laid out has, so each
        // side is kept at least one pixel.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}

/** Paints over every shown view that the host registered as private. */
internal class ScreenshotObfuscator(private val registry: WeakViewRegistry) {
    fun obfuscate(bitmap: Bitmap) {
        val canvas = Canvas(bitmap)
        val paint = Paint().apply { color = Color.BLACK }
        val location = IntArray(2)
        registry.getViews().filter { it.isShown }.forEach {
            // Window coordinates line up with a bitmap drawn from the decor view, as
            // ScreenshotHelper makes. One array is reused for every view.
            it.getLocationInWindow(location)
            canvas.drawRect(
                location[0].toFloat(), location[1].toFloat(),
                (location[0] + it.width).toFloat(), (location[1] + it.height).toFloat(), paint
            )
        }
    }
}
