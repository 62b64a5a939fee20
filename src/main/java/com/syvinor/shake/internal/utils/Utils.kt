/*
 * Collects small Android helpers that the SDK's screens call: a click debounce for views, email
 * and colour checks, time formatting, keyboard resizing, and intents to share files, open links
 * and pick content. File sharing goes through FileUriUtils, so each shared file is exposed under
 * the SDK's FileProvider authority with a read grant. UriUtils reads a picked item's size and name
 * from its content provider and falls back when a column is missing. ImageSaver writes bitmaps out
 * as JPEG.
 */
package com.syvinor.shake.internal.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.syvinor.shake.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val DEBOUNCE_MS = 500L

/** Taps closer than half a second to the last handled one are dropped. */
internal fun View.setDebouncedOnClickListener(action: () -> Unit) {
    // Each call gets its own lastClick, captured by the listener, so views debounce independently;
    // 0 marks that no tap has been handled yet.
    var lastClick = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        // Example: taps at 1000 ms and 1300 ms run the action once, and a tap at 1500 ms runs it
        // again because exactly 500 ms have passed.
        if (lastClick == 0L || now - lastClick >= DEBOUNCE_MS) {
            lastClick = now
            action()
        }
    }
}

internal object EmailValidator {
    /**
     * Blank input counts as valid, so an optional email field can be left empty; otherwise
     * surrounding spaces are trimmed before matching.
     */
    fun isEmailOrBlank(email: String): Boolean =
        email.isBlank() || Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
}

internal object ColorUtils {
    /** A "#RRGGBB" branding colour, or the SDK's primary colour when it is missing or malformed. */
    fun resolveColor(context: Context, color: String?): Int =
        color?.let { runCatching { Color.parseColor(it) }.getOrNull() }
            ?: ContextCompat.getColor(context, R.color.shake_sdk_icon_color_primary)
}

internal object TimeFormatter {
    /**
     * A new formatter is made on each call and shows 24-hour hours and minutes in the device's
     * default locale and time zone.
     */
    fun format(timestamp: Long): CharSequence =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timestamp))
}

internal open class SimpleTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {}
}

internal object ActivityHelper {
    /** The SDK's screens resize with the keyboard so the input rows stay visible. */
    fun configure(activity: Activity) {
        activity.window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
}

internal object FileUriUtils {
    /** The authority that the manifest declares, whatever the host app's package. */
    private const val AUTHORITY = "com.syvinor.shake.fileprovider"

    fun getUriForFile(context: Context, file: File): Uri = FileProvider.getUriForFile(context, AUTHORITY, file)
}

internal object FileShareUtils {
    fun shareFile(context: Context, file: File) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, FileUriUtils.getUriForFile(context, file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The chooser gets FLAG_ACTIVITY_NEW_TASK because context need not be an activity.
        context.startActivity(Intent.createChooser(intent, file.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

internal object UrlUtils {
    fun openUrl(activity: Activity, url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            // A URL that no app can handle is only logged, so the caller's screen stays open.
            Logger.error("No app opens $url", e)
        }
    }

    /** An empty mimeType picks any file. */
    fun createPickFileIntent(mimeType: String): Intent =
        Intent(Intent.ACTION_GET_CONTENT)
            .setType(mimeType.ifEmpty { "*/*" })
            .addCategory(Intent.CATEGORY_OPENABLE)
}

internal object UriUtils {
    /** One column of the content's first row, or null when the provider reports none. */
    private fun <T> column(context: Context, uri: Uri, column: String, read: (Cursor) -> T): T? =
        context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use {
            // Only the first row is read; a missing cursor, an empty result or a null value all
            // yield null.
            if (it.moveToFirst() && !it.isNull(0)) read(it) else null
        }

    /** The size the content provider reports, or -1 when it reports none. */
    fun getFileSize(context: Context, uri: Uri): Long =
        column(context, uri, OpenableColumns.SIZE) { it.getLong(0) } ?: -1

    fun getFileName(context: Context, uri: Uri): String =
        column(context, uri, OpenableColumns.DISPLAY_NAME) { it.getString(0) } ?: uri.lastPathSegment ?: "file"

    suspend fun decodeBitmap(path: String?): Bitmap? = withContext(Dispatchers.IO) {
        // Decoding runs on the IO dispatcher; a null path, or a file BitmapFactory cannot read,
        // yields null.
        path?.let { BitmapFactory.decodeFile(it) }
    }
}

internal object ImageSaver {
    fun save(bitmap: Bitmap, file: File, quality: Int) {
        // Missing parent folders are created first, and use closes the stream even when compress
        // throws.
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }
}
