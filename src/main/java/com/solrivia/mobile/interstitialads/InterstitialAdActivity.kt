/*
 * Shows a list of prepared views full-screen as an interstitial ad, inside a transparent activity
 * with no open or close window animation. start hands the views and props over through companion
 * fields, and onCreate takes them and clears those fields so each handoff is used once. Outside
 * callers switch scenes or dismiss through companion lambdas, which a live instance installs in
 * onCreate and clears in onDestroy. Closing fades the current scene out before the activity
 * finishes. Scene views can lock the screen orientation, and the earlier orientation is restored
 * on destroy.
 */
package com.solrivia.mobile.interstitialads

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.window.OnBackInvokedDispatcher
import androidx.core.view.WindowCompat
import com.solrivia.mobile.ForegroundActivityTracker
import com.solrivia.mobile.ads.mraid.OrientationProperties

internal class InterstitialAdActivity : Activity() {

    /**
     * These static fields pass data to the activity instance, since the views cannot travel inside
     * the Intent.
     */
    companion object {
        var scenes: List<View>? = null
        var props: Props? = null
        private var onDismiss: (() -> Unit)? = null
        private var onSwitchScene: ((Int) -> Unit)? = null

        fun start(context: Context, content: List<View>, props: Props) {
            scenes = content
            this.props = props
            // A foreground Activity can start the new activity in its own task; the application
            // context fallback requires FLAG_ACTIVITY_NEW_TASK.
            val startContext = ForegroundActivityTracker.current() ?: context.applicationContext
            val intent = Intent(startContext, InterstitialAdActivity::class.java)
            val needsNewTaskFlag = startContext !is Activity
            if (needsNewTaskFlag) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startContext.startActivity(intent)
            // Below API 34 the caller's open animation is suppressed here; from 34 onCreate uses
            // overrideActivityTransition instead.
            if (!needsNewTaskFlag && Build.VERSION.SDK_INT < 34) {
                (startContext as Activity).overridePendingTransition(0, 0)
            }
        }

        /**
         * Does nothing until onCreate installs onDismiss, and again after onDestroy clears it.
         */
        fun dismiss() {
            onDismiss?.invoke()
        }

        /**
         * The installed lambda ignores out-of-range indices, so a bad index leaves the current
         * scene showing.
         */
        fun switchScene(scene: Int) {
            onSwitchScene?.invoke(scene)
        }
    }

    private lateinit var showProps: Props
    private var rootContent: View? = null
    private var originalRequestedOrientation: Int? = null
    /**
     * Set once the fade-out starts, so a second finish() during the 300 ms fade finishes at once
     * instead of starting another fade.
     */
    private var isFinishingWithFade: Boolean = false

    private fun applyNoWindowTransition() {
        if (Build.VERSION.SDK_INT < 34) overridePendingTransition(0, 0)
    }

    private fun finishWithFade() {
        val root = rootContent
        if (isFinishingWithFade || root == null) {
            super.finish()
            applyNoWindowTransition()
            return
        }
        isFinishingWithFade = true
        root.animate()
            .alpha(0f)
            .setDuration(300L)
            .setListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Calls Activity.finish directly, because the overridden finish would just
                        // route back into finishWithFade.
                        super@InterstitialAdActivity.finish()
                        applyNoWindowTransition()
                    }
                }
            )
            .start()
    }

    override fun finish() {
        finishWithFade()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Clearing the static means a later launch that skips start gets default Props instead of
        // stale ones.
        showProps = props ?: Props()
        props = null

        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= 34) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0)
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
        }

        val scenesLocal = scenes
        scenes = null

        // rootContent is still null here, so finish() ends the activity at once, without a fade;
        // onDestroy still fires onDialogClose after onError.
        if (scenesLocal.isNullOrEmpty()) {
            showProps.events?.onError?.invoke("nothing to show")
            finish()
            return
        }

        onDismiss = { finish() }
        onSwitchScene = { scene ->
            if (scene in scenesLocal.indices) {
                val sceneView = scenesLocal[scene]
                (sceneView as? InterstitialView)?.run {
                    onDisplayed = {
                        if (scene == 0) showProps.events?.onDisplayed?.invoke()
                    }
                    onCloseClick = { finish() }
                    onOrientationPropertiesChange = this@InterstitialAdActivity::onOrientationPropertiesChange
                }
                (sceneView.parent as? ViewGroup)?.removeView(sceneView)

                sceneView.setBackgroundColor(showProps.backgroundColor ?: Color.BLACK)
                setContentView(
                    sceneView,
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                )
                // The fade-out in finishWithFade animates whichever scene was shown last.
                rootContent = sceneView
                // Only the first scene fades in over 300 ms; later switches replace the content
                // instantly.
                if (scene == 0) {
                    sceneView.alpha = 0f
                    sceneView.animate()
                        .alpha(1f)
                        .setDuration(300L)
                        .start()
                }
            }
        }

        // The transparent window lets the fade show the activity underneath.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        onSwitchScene?.invoke(0)

        // An empty callback swallows system back gestures while closing is prevented
        if (showProps.preventCloseOnBackPress != false && Build.VERSION.SDK_INT >= 33)
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) {}
    }

    override fun onBackPressed() {
        // A null or true setting blocks the back press entirely.
        if (showProps.preventCloseOnBackPress == false) super.onBackPressed()
    }

    /**
     * Only the four fixed orientations count as locked; sensor and unspecified modes return false.
     */
    private fun isActivityOrientationLocked(): Boolean = when (requestedOrientation) {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> true

        else -> false
    }

    /**
     * Example: unlocked while the device is in landscape gives SENSOR_LANDSCAPE, so the content
     * stays landscape but can flip sides.
     */
    private fun resolveOrientationForLock(): Int {
        val current = requestedOrientation
        return if (isActivityOrientationLocked()) {
            current
        } else {
            when (resources.configuration.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                Configuration.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
        }
    }

    private fun lockOrientation(screenOrientation: Int) {
        // Only the first lock records the original value, so repeated locks still restore the
        // orientation from before the ad.
        if (originalRequestedOrientation == null)
            originalRequestedOrientation = requestedOrientation

        requestedOrientation = screenOrientation
    }

    private fun unApplyOrientation() =
        originalRequestedOrientation?.let {
            requestedOrientation = it
            originalRequestedOrientation = null
        }

    private fun applyOrientation(props: OrientationProperties) {
        when (props.forceOrientation) {
            OrientationProperties.Orientation.NONE -> {
                // A null allowOrientationChange counts as allowed, which removes any earlier lock.
                if (props.allowOrientationChange != false) {
                    unApplyOrientation()
                    return
                }

                lockOrientation(resolveOrientationForLock())
            }

            OrientationProperties.Orientation.PORTRAIT ->
                lockOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

            OrientationProperties.Orientation.LANDSCAPE ->
                lockOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        }
    }

    internal fun onOrientationPropertiesChange(orientationProperties: OrientationProperties) {
        applyOrientation(orientationProperties)
    }

    override fun onDestroy() {
        // Restores the orientation the activity had before any lock.
        unApplyOrientation()

        super.onDestroy()

        showProps.events?.onDialogClose?.invoke()

        // Clearing these stops companion calls from reaching this destroyed instance.
        onSwitchScene = null
        onDismiss = null
    }

    data class Props(
        val preventCloseOnBackPress: Boolean? = true,
        val backgroundColor: Int? = null,
        val events: AdDialog.ShowEvents? = null
    )
}
