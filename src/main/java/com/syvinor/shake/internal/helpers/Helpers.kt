/*
 * Lifecycle helpers. BackgroundObserver counts started activities across the whole app and reports
 * the moves from zero to one and from one to zero as foreground and background, both to its
 * listeners and as history events. LiveDataHelper is a MutableLiveData that delivers a value only
 * if it was set after the last delivery, so an observer that subscribes again, as after a
 * configuration change, does not get the old value again.
 */
package com.syvinor.shake.internal.helpers

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.syvinor.shake.internal.domain.models.ActivityEvent

internal interface AppLifecycleListener {
    fun onAppForeground()
    fun onAppBackground()
}

/** Tells its listeners when the host app comes to the foreground or goes to the background. */
internal class BackgroundObserver(private val application: Application) : Application.ActivityLifecycleCallbacks {
    val events: MutableList<ActivityEvent> = java.util.concurrent.CopyOnWriteArrayList()
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<AppLifecycleListener>()
    /**
     * Activities started but not yet stopped; lifecycle callbacks arrive on the main thread, so
     * the counter is not synchronized.
     */
    private var started = 0
    /**
     * start may be called more than once; this flag keeps the callbacks from being registered
     * twice, which would count each start twice.
     */
    private var observing = false

    fun addListener(listener: AppLifecycleListener) {
        listeners.add(listener)
    }

    fun start() {
        if (!observing) application.registerActivityLifecycleCallbacks(this)
        observing = true
    }

    override fun onActivityStarted(activity: Activity) {
        // Example: A starts (0 to 1, foreground), B starts (1 to 2), A stops (2 to 1, no event), B
        // stops (1 to 0, background).
        if (started++ == 0) {
            events.add(ActivityEvent(19, "App entered foreground"))
            listeners.forEach { it.onAppForeground() }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--started == 0) {
            events.add(ActivityEvent(19, "App entered background"))
            listeners.forEach { it.onAppBackground() }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}

/** An event: each value set reaches one observer once, not again after a configuration change. */
internal class LiveDataHelper<T> : MutableLiveData<T>() {
    /**
     * One flag for all observers: the first to receive a value clears it, so with several
     * observers only one gets each value.
     */
    private var pending = false

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner) {
            if (pending) {
                pending = false
                observer.onChanged(it)
            }
        }
    }

    /**
     * The value is flagged as pending before LiveData dispatches it; postValue ends in setValue on
     * the main thread, so posted values are flagged as well.
     */
    override fun setValue(value: T?) {
        pending = true
        super.setValue(value)
    }
}
