/*
 * Stores one integer feedback type in preferences under the key "feedback_type", so callers can
 * set, read and clear it through ValueStorage.
 */
package com.syvinor.shake.internal

import android.content.Context
import com.syvinor.shake.internal.utils.Preferences

internal class FeedbackTypeStorage(private val context: Context) : ValueStorage<Int> {

    override fun clear() {
        Preferences.remove(context, "feedback_type")
    }

    override fun set(value: Int) {
        Preferences.setInt(context, "feedback_type", value)
    }

    override fun get(): Int {
        // Returns 0 when nothing is stored, including after clear().
        return Preferences.getInt(context, "feedback_type", 0)
    }
}
