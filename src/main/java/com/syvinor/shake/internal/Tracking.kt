/*
 * Tracks the host app for the report's activity history. ScreenProvider watches activity resumes,
 * remembers the activity on screen and wraps its window callback in a dynamic proxy that hands
 * each dispatched touch to TouchTracker before forwarding it. TouchTracker turns a down followed
 * by an up into one tap event at the down's coordinates. Both keep their events in copy-on-write
 * lists, so the lists can be read while the UI thread adds to them.
 */
package com.syvinor.shake.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.MotionEvent
import android.view.Window
import com.syvinor.shake.internal.domain.models.ActivityEvent
import com.syvinor.shake.ui.ShakeActivity
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy

interface ShakeListener {
    fun onReportingStarted()
}

internal class FeatureFlagProvider {
    /** An archived app reports nothing. */
    fun isReportingEnabled(): Boolean = !AppInfo.isArchived()
}

/** Records the host's taps as user actions. */
internal class TouchTracker {
    val events: MutableList<ActivityEvent> = java.util.concurrent.CopyOnWriteArrayList()
    /**
     * The down is copied with obtain because the framework may reuse the original event after
     * dispatch; the stored copy is what pairs an up with its down.
     */
    private var down: MotionEvent? = null

    fun onTouch(activity: Activity, event: MotionEvent) {
        // Other actions such as move and cancel are ignored, so a drag is recorded as a tap at its
        // start point, and an up without a stored down adds nothing.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> down = MotionEvent.obtain(event)
            MotionEvent.ACTION_UP -> down?.let {
                events.add(ActivityEvent(17, "Tap at (${it.x.toInt()}, ${it.y.toInt()}) on ${activity.javaClass.simpleName}"))
                down = null
            }
        }
    }

    /** Forgets a gesture in progress, so one begun before the SDK opened is not taken as a tap. */
    fun reset() {
        down = null
    }
}

/** Knows the host's activity on screen, records each screen shown and hands its touches on. */
internal class ScreenProvider(application: Application, private val touchTracker: TouchTracker) :
    Application.ActivityLifecycleCallbacks {
    val events: MutableList<ActivityEvent> = java.util.concurrent.CopyOnWriteArrayList()
    /**
     * Held weakly so a finished activity can still be collected; callers must handle a cleared
     * reference.
     */
    private var current: WeakReference<Activity>? = null

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    fun currentActivity(): WeakReference<Activity>? = current

    override fun onActivityResumed(activity: Activity) {
        // The SDK's own screen is neither recorded nor made current, so the host's last activity
        // stays current while the SDK is shown.
        if (activity is ShakeActivity) return
        current = WeakReference(activity)
        events.add(ActivityEvent(23, "Screen ${activity.javaClass.simpleName}"))
        val window = activity.window
        val callback = window.callback
        // A callback that is already a proxy, such as the one set on an earlier resume of this
        // activity, is left as it is, so the window is not wrapped once per resume.
        if (!Proxy.isProxyClass(callback.javaClass)) {
            window.callback = Proxy.newProxyInstance(
                Window.Callback::class.java.classLoader, arrayOf(Window.Callback::class.java)
            ) { _, method, args ->
                if (method.name == "dispatchTouchEvent") touchTracker.onTouch(activity, args[0] as MotionEvent)
                // Every call, touches included, is forwarded to the original callback and its
                // result returned, so the window behaves as before; null args become an empty
                // array for methods without parameters.
                method.invoke(callback, *(args ?: emptyArray()))
            } as Window.Callback
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
