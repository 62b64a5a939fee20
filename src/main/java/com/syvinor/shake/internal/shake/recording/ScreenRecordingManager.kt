package com.syvinor.shake.internal.shake.recording

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.syvinor.shake.internal.FilesProvider
import com.syvinor.shake.internal.utils.Logger

internal fun interface RecordingListener {
    fun onRecordingFinished(path: String)
}

/**
 * Records the screen into an mp4: start asks the user's consent, onActivityResult starts the
 * recording's foreground service once it is given, the service starts the recording, and stop hands
 * the file to the listener.
 */
internal class ScreenRecordingManager(private val context: Context, private val filesProvider: FilesProvider) {
    private var listener: RecordingListener? = null
    private var projection: MediaProjection? = null
    private var recorder: MediaRecorder? = null
    private var display: VirtualDisplay? = null
    private var path: String? = null
    private var consent: Intent? = null

    val isRecording: Boolean get() = recorder != null || consent != null

    fun setRecordingListener(listener: RecordingListener?) {
        this.listener = listener
    }

    fun start(activity: Activity) {
        activity.startActivityForResult(projectionManager().createScreenCaptureIntent(), REQUEST_CODE)
    }

    /** True when the result was the consent asked for by start, granted or not. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE) return false
        if (resultCode != Activity.RESULT_OK || data == null || isRecording) return true
        consent = data
        ContextCompat.startForegroundService(context, Intent(context, ScreenRecordingService::class.java))
        return true
    }

    /** Records with the consent given; the service calls it once it is in the foreground. */
    fun record() {
        val data = consent ?: return release()
        consent = null
        val metrics = context.resources.displayMetrics
        // Encoders want even sizes.
        val width = metrics.widthPixels / 2 * 2
        val height = metrics.heightPixels / 2 * 2
        val file = filesProvider.videoPath()
        try {
            val rec = MediaRecorder().apply {
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                setVideoSize(width, height)
                setVideoFrameRate(30)
                setVideoEncodingBitRate(5_000_000)
                setOutputFile(file)
                prepare()
            }
            recorder = rec
            path = file
            val mp = projectionManager().getMediaProjection(Activity.RESULT_OK, data)
                ?: throw IllegalStateException("No media projection for this consent")
            projection = mp
            // Stops the recording when the system or the user ends the projection.
            mp.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() = stop()
            }, Handler(Looper.getMainLooper()))
            display = mp.createVirtualDisplay(
                "shake_recording", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, rec.surface, null, null
            )
            rec.start()
        } catch (e: Exception) {
            Logger.error("Screen recording failed to start", e)
            release()
            path = null
        }
    }

    fun stop() {
        consent = null
        val rec = recorder ?: return
        try {
            rec.stop()
        } catch (e: RuntimeException) {
            // Thrown when nothing was recorded; the file is still handed on.
            Logger.error("Screen recording stopped without data", e)
        }
        release()
        path?.let { listener?.onRecordingFinished(it) }
        path = null
    }

    private fun release() {
        val rec = recorder
        recorder = null
        rec?.release()
        display?.release()
        display = null
        projection?.stop()
        projection = null
        context.stopService(Intent(context, ScreenRecordingService::class.java))
    }

    private fun projectionManager() =
        context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

    companion object {
        const val REQUEST_CODE = 2
    }
}
