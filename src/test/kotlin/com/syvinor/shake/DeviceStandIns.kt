// Stand-ins for the device's screen capture, which Robolectric lacks: a MediaProjection grant and an encoder that leaves a file.
package com.syvinor.shake

import android.app.ActivityOptions
import android.content.Intent
import android.media.MediaRecorder
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File

/** The encoder: what it "recorded" is a file at the output path once it stops. */
@Implements(MediaRecorder::class)
class RecordingEncoderShadow : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(ByteArray(64))
    }
}

/** The system's answer when the user allows screen capture. */
fun screenCaptureConsent(): Intent = Intent().putExtras(Bundle().apply {
    putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", object : IMediaProjection.Stub() {
        override fun start(callback: IMediaProjectionCallback?) = Unit
        override fun stop() = Unit
        override fun canProjectAudio() = false
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback?) = Unit
        override fun unregisterCallback(callback: IMediaProjectionCallback?) = Unit
        override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) = Unit
        override fun setTaskId(id: Int) = Unit
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(id: Int) = Unit
    })
})
