package com.syvinor.shake.internal

import android.content.Context
import java.io.File
import java.util.UUID

/** New files of the SDK go under the app's files/shake folder, which the FileProvider serves. */
internal class FilesProvider(private val context: Context) {
    fun dir(): File = File(context.filesDir, "shake").apply { mkdirs() }

    fun newFile(extension: String): File = File(dir(), "${UUID.randomUUID()}.$extension")

    fun screenshotPath(): String = newFile("jpg").path

    fun videoPath(): String = newFile("mp4").path
}
