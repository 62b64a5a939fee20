/*
 * Keeps views through weak references, so registering a view does not keep it from being garbage
 * collected; every lookup compares by identity.
 */
package com.syvinor.shake.internal

import android.view.View
import java.lang.ref.WeakReference

internal class WeakViewRegistry {

    private val views = ArrayList<WeakReference<View>>()

    fun clear() {
        views.clear()
    }

    fun add(vararg viewsToAdd: View) {
        viewsToAdd.forEach { view ->
            if (!contains(view)) {
                // Duplicates are skipped, so each live view is held at most once.
                views.add(WeakReference(view))
            }
        }
    }

    fun contains(view: View): Boolean {
        return views.any { weakRef -> weakRef.get() === view }
    }

    fun getViews(): List<View> {
        // Collected views are left out of the result, but their emptied references stay in the
        // list.
        return views.mapNotNull { it.get() }
    }

    fun remove(vararg viewsToRemove: View) {
        viewsToRemove.forEach { view ->
            val iterator = views.listIterator()
            while (iterator.hasNext()) {
                if (iterator.next().get() === view) {
                    iterator.remove()
                }
            }
        }
    }
}
