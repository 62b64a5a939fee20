package com.syvinor.shake.internal.shake.recording

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.syvinor.shake.R
import com.syvinor.shake.internal.ServiceLocator
import com.syvinor.shake.ui.ShakeActivity

/**
 * Runs while the screen records: from Android 10 a media projection is handed only to a process with
 * a foreground service of type mediaProjection. Tapping its notification brings the SDK's screen
 * back, which stops the recording.
 */
internal class ScreenRecordingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
            )
        }
        // NEW_TASK alone brings the SDK's task to the front as it was left.
        val back = Intent(this, ShakeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.shake_sdk_ic_add_attachment_record_screen)
            .setContentTitle(getString(R.string.shake_sdk_recording_notification))
            .setContentIntent(PendingIntent.getActivity(this, 0, back, PendingIntent.FLAG_IMMUTABLE))
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        ServiceLocator.screenRecordingManager.record()
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "screen_recording"
        private const val CHANNEL_NAME = "Screen recording"
        private const val NOTIFICATION_ID = 2
    }
}
