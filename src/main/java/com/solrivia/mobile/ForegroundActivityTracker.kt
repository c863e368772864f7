/*
 * Once registered as lifecycle callbacks, the tracker stores each resumed Activity in a weak
 * reference and drops it on pause. Every other lifecycle event is ignored.
 */
package com.solrivia.mobile

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Tracks the currently resumed Activity.
 *
 * [current] returns null when no Activity is resumed or the tracked one is finishing or destroyed.
 */
object ForegroundActivityTracker : Application.ActivityLifecycleCallbacks {

    /**
     * Volatile so reads on other threads see the latest write; weak so the tracker never keeps a
     * closed Activity alive.
     */
    @Volatile
    private var resumedActivity: WeakReference<Activity>? = null

    @JvmStatic
    fun current(): Activity? {
        val activity = resumedActivity?.get() ?: return null
        if (activity.isFinishing || activity.isDestroyed) return null
        return activity
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityResumed(activity: Activity) {
        resumedActivity = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // The identity check keeps a late pause from one Activity from clearing a newer Activity's
        // resume.
        if (resumedActivity?.get() === activity) {
            resumedActivity = null
        }
    }

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
