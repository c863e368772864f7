package com.solrivia.mobile.ads

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView

/**
 * The WebView a creative renders in. It remembers the user's last tap, so navigation can be told
 * apart from redirects the creative starts on its own.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class AdWebView(context: Context) : WebView(context) {

    /** Receives navigations that were blocked, with what blocked them and the url. */
    var onNavigationBlocked: ((trigger: String, url: String?) -> Unit)? = null

    @Volatile private var lastTapMs = 0L
    @Volatile private var released = false

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
    }

    /** True within [TAP_WINDOW_MS] of the user's last tap on this view. */
    val wasRecentlyTapped: Boolean
        get() = lastTapMs != 0L && SystemClock.uptimeMillis() - lastTapMs <= TAP_WINDOW_MS

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) lastTapMs = SystemClock.uptimeMillis()
        return super.onTouchEvent(event)
    }

    fun reportBlockedNavigation(trigger: String, url: String?) {
        onNavigationBlocked?.invoke(trigger, url)
    }

    /** Stops and destroys the WebView once; later calls do nothing. */
    fun release() {
        if (released) return
        released = true
        onNavigationBlocked = null
        runCatching {
            stopLoading()
            (parent as? ViewGroup)?.removeView(this)
            destroy()
        }
    }

    companion object {
        const val TAP_WINDOW_MS = 1_000L
    }
}
