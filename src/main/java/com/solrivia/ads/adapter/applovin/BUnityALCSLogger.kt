package com.solrivia.ads.adapter.applovin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.logger.LogSource

/**
 * Activity lifecycle callbacks logger, turned on by the alcs_log_enabled flag: each activity's
 * lifecycle step is sent as an `alcs` event, to trace how MAX's full-screen ads come and go.
 */
object BUnityALCSLogger : Application.ActivityLifecycleCallbacks {

    private var application: Application? = null

    /** Registers with the app's Application once; a repeated call is a no-op. */
    @Synchronized
    fun activate(context: Context) {
        val app = context.applicationContext as? Application ?: return
        if (app === application) return
        application?.unregisterActivityLifecycleCallbacks(this)
        app.registerActivityLifecycleCallbacks(this)
        application = app
    }

    private fun log(activity: Activity, callback: String) {
        SolriviaMobile.sendEvent(
            "alcs",
            mapOf("activity" to activity.javaClass.name, "callback" to callback),
            LogSource.APPLOVIN_ADAPTER,
        )
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = log(activity, "created")

    override fun onActivityStarted(activity: Activity) = log(activity, "started")

    override fun onActivityResumed(activity: Activity) = log(activity, "resumed")

    override fun onActivityPaused(activity: Activity) = log(activity, "paused")

    override fun onActivityStopped(activity: Activity) = log(activity, "stopped")

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = log(activity, "destroyed")
}
