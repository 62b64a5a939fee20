package com.syvinor.shake.internal

import android.app.Activity
import com.syvinor.shake.internal.utils.ImageSaver
import com.syvinor.shake.internal.utils.Logger
import java.io.File

internal class ScreenshotCapturer(
    private val filesProvider: FilesProvider,
    private val screenshotObfuscator: ScreenshotObfuscator
) {
    fun captureScreenshot(activity: Activity): String {
        var screenshotFile = ""

        // Any failure is logged and swallowed. The result is "" only if screenshotPath itself
        // threw; otherwise the path is returned whether or not the file was written.
        try {
            screenshotFile = filesProvider.screenshotPath()
            val screenshotBitmap = ScreenshotHelper.captureBitmap(activity)

            screenshotObfuscator.obfuscate(screenshotBitmap)

            ImageSaver.save(screenshotBitmap, File(screenshotFile), 80)

        } catch (e: Exception) {
            Logger.error("Taking screenshot failed.", e)
        }

        return screenshotFile
    }
}
