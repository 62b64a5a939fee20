package com.syvinor.shake.internal.utils

import android.util.Log

internal object Logger {
    private const val TAG = "ShakeSdk"

    fun d(message: String) { Log.d(TAG, message) }
    fun debug(message: String) = d(message)
    fun log(message: String) = d(message)
    fun w(message: String) { Log.w(TAG, message) }
    fun warning(message: String) = w(message)
    fun info(message: String, t: Throwable? = null) { Log.i(TAG, message, t) }
    fun error(message: String, t: Throwable? = null) { Log.e(TAG, message, t) }
}
