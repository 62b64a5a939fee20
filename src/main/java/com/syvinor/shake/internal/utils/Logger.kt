/*
 * Writes SDK messages to the Android log under the single ShakeSdk tag; info and error can attach
 * a throwable.
 */
package com.syvinor.shake.internal.utils

import android.util.Log

internal object Logger {
    private const val TAG = "ShakeSdk"

    fun debug(message: String) { Log.d(TAG, message) }
    fun warning(message: String) { Log.w(TAG, message) }
    fun info(message: String, t: Throwable? = null) { Log.i(TAG, message, t) }
    fun error(message: String, t: Throwable? = null) { Log.e(TAG, message, t) }
}
