/*
 * Reads and writes single values in one private SharedPreferences file shared by the whole SDK.
 * Each setter saves with apply, so the disk write happens in the background, while later reads in
 * the same process already see the new value.
 */
package com.syvinor.shake.internal.utils

import android.content.Context

internal object Preferences {
    private fun prefs(context: Context) =
        context.getSharedPreferences("shake_sdk_preferences", Context.MODE_PRIVATE)

    fun remove(context: Context, key: String) = prefs(context).edit().remove(key).apply()
    fun setInt(context: Context, key: String, value: Int) = prefs(context).edit().putInt(key, value).apply()
    fun getInt(context: Context, key: String, default: Int): Int = prefs(context).getInt(key, default)
    fun setString(context: Context, key: String, value: String) = prefs(context).edit().putString(key, value).apply()
    /**
     * A missing key reads as an empty string, and getBoolean likewise reads a missing key as
     * false.
     */
    fun getString(context: Context, key: String): String = prefs(context).getString(key, null) ?: ""
    fun setBoolean(context: Context, key: String, value: Boolean) = prefs(context).edit().putBoolean(key, value).apply()
    fun getBoolean(context: Context, key: String): Boolean = prefs(context).getBoolean(key, false)
}
