package com.solrivia.mobile.interstitialads

import android.content.Context
import android.webkit.WebView
import com.solrivia.mobile.ads.AdView
import com.solrivia.mobile.ads.BaseMraidJsInterface
import com.solrivia.mobile.ads.ViewabilityTracker
import com.solrivia.mobile.ads.WebViewChannel
import com.solrivia.mobile.ads.mraid.OrientationProperties
import com.solrivia.mobile.ads.scene.WebViewScene

/**
 * Full-screen [AdView] of one interstitial scene, shown by [InterstitialAdActivity]. [onDisplayed]
 * runs once the view has been viewable for [ViewabilityTracker.DWELL_MS]; the creative's MRAID
 * orientation properties go to [onOrientationPropertiesChange].
 */
internal class InterstitialView private constructor(
    context: Context,
    scene: WebViewScene,
    webViewChannel: WebViewChannel,
    private val orientation: OrientationRelay,
) : AdView(
    context,
    scene,
    webViewChannel,
    isFullScreen = true,
    createJsInterface = { webView: WebView ->
        BaseMraidJsInterface(webView).apply { onOrientationPropertiesChange = { orientation.target?.invoke(it) } }
    },
) {
    constructor(context: Context, scene: WebViewScene, webViewChannel: WebViewChannel) :
        this(context, scene, webViewChannel, OrientationRelay())

    /** Holds the listener, because the MRAID interface is built before this view's fields. */
    private class OrientationRelay {
        var target: ((OrientationProperties) -> Unit)? = null
    }

    var onDisplayed: (() -> Unit)? = null

    var onOrientationPropertiesChange: ((OrientationProperties) -> Unit)?
        get() = orientation.target
        set(value) {
            orientation.target = value
        }

    private val displayTracker = ViewabilityTracker()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        displayTracker.start(this) { onDisplayed?.invoke() }
    }

    override fun onDetachedFromWindow() {
        displayTracker.cancel()
        super.onDetachedFromWindow()
    }
}
