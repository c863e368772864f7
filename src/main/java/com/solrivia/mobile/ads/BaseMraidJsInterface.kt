/*
 * Connects an MRAID ad running in a WebView to native code. The page's JavaScript calls the
 * @JavascriptInterface methods, and native events go back to it through mraid.* calls evaluated on
 * the UI thread. Layout, attach/detach, window-focus and scroll listeners registered at
 * construction recompute viewability and exposure, and they notify the script only when a value
 * changes. Query methods return JSON strings built from view or display geometry converted to dp,
 * with "{}" or fixed defaults when something throws. Command methods either forward to the onOpen,
 * onClose and onOrientationPropertiesChange callbacks or report not_implemented, and most then
 * call mraid.nativeCallComplete().
 */
package com.solrivia.mobile.ads

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.solrivia.mobile.ads.mraid.OrientationProperties
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.ktx.pxToDp
import java.util.Locale
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Child class should override the following methods:
 * open(), close(), expand(), createCalendarEvent()
 */
open class BaseMraidJsInterface(private val webView: WebView) : MraidJsInterface {

    /**
     * Global visible rect captured one frame after each attach and overwritten on every later
     * attach; getDefaultPosition returns "{}" until it is first set.
     */
    private var defaultRect: Rect? = null

    /**
     * Last viewability reported to JavaScript. Used by [onViewableChange] to skip unchanged values.
     */
    private var isViewable: Boolean? = null

    /**
     * Set by the host; open() invokes it only when the tap check passes, and an exception it
     * throws is logged.
     */
    var onOpen: ((url: String?) -> Unit)? = null
    /**
     * Invoked from close(); an exception it throws is logged and mraid.nativeCallComplete() is
     * still sent.
     */
    var onClose: (() -> Unit)? = null
    /**
     * Receives the properties decoded from the JSON that the script passes to
     * onOrientationPropertiesChanged.
     */
    var onOrientationPropertiesChange: ((OrientationProperties) -> Unit)? = null

    // Runs the script on the UI thread, only if MRAID is loaded in the WebView.
    private fun evaluateJavascript(script: String) {
        // WebView calls JavascriptInterface methods on a background thread, but evaluateJavascript
        // must run on the UI thread, so every script is posted.
        webView.post {
            // Guarding with window.mraid avoids errors when MRAID is not (or no longer) loaded.
            val mraidCode = "javascript: if (window.mraid  ) { $script }"
            webView.evaluateJavascript(mraidCode) {}
        }
    }

    /**
     * Called at the end of the command methods, even when the host callback threw or the command
     * is unimplemented.
     */
    private fun notifyMraidEventHandler() {
        evaluateJavascript("mraid.nativeCallComplete();")
    }

    /**
     * Unsupported commands call this with the code "not_implemented" and the command name.
     */
    fun onError(message: String, action: String) {
        evaluateJavascript("mraid.onError('$message', '$action');")
    }

    fun onReady() {
        evaluateJavascript("mraid.onReady();")
    }

    fun onStateChange(state: MraidJsInterface.State) {
        evaluateJavascript("mraid.onStateChange('${state.state}');")
    }

    /**
     * Because the cached value starts as null, the first call always reaches the script, whether
     * it reports true or false.
     */
    fun onViewableChange(isViewable: Boolean) {
        if (isViewable != this.isViewable) {
            this.isViewable = isViewable
            evaluateJavascript("mraid.onViewableChange(${isViewable});")
        }
    }

    /**
     * Callers pass dp values converted from the pixel bounds.
     */
    fun onSizeChange(width: Int, height: Int) {
        evaluateJavascript("mraid.onSizeChange($width, $height);")
    }

    // -------------------------------------------------------------------------
    // Exposure change tracking
    // -------------------------------------------------------------------------

    private fun isFullyVisible(view: View): Boolean {
        // Returns true only when some part is visible and that part's size equals the view's full
        // size; a 300x250 px view scrolled so that 300x200 shows gives false.
        val visibleRect = Rect()
        val hasVisibleRect = view.getGlobalVisibleRect(visibleRect)
        val width = visibleRect.width()
        val height = visibleRect.height()
        return hasVisibleRect && height == view.height && width == view.width
    }

    private fun buildExposureJson(view: View): String {
        // Long multiplication keeps large dimensions from overflowing Int; an area of zero or less
        // takes the zero-exposure branch, which also avoids dividing by zero.
        val viewArea = view.width.toLong() * view.height.toLong()

        Rect().let { visibleRect ->
            if (
                !view.isAttachedToWindow
                || !view.hasWindowFocus()
                || !view.getGlobalVisibleRect(visibleRect)
                || viewArea <= 0L
            ) {
                return "{\"exposedPercentage\":0,\"visibleRectangle\":null,\"occlusionRectangles\":null}"
            }

            val visibleWidth = visibleRect.width().toLong()
            val visibleHeight = visibleRect.height().toLong()
            val visibleArea = visibleWidth * visibleHeight
            // Example: a 300x250 px view (75000) with 300x125 px visible (37500) gives 50.0,
            // written as "50.00"; the result is clamped to 0..100.
            val exposedPercentage = ((visibleArea.toDouble() / viewArea.toDouble()) * 100.0)
                .coerceIn(0.0, 100.0)

            // Window-relative coordinates, converted to dp.
            val windowLocation = IntArray(2)
            view.getLocationInWindow(windowLocation)
            val viewContext = view.context
            // Subtracting the view's window location makes x and y the offset of the visible part
            // from the view's own top-left corner; with the top 50 px clipped, y is 50 px before
            // dp conversion.
            val rectXPx = visibleRect.left - windowLocation[0]
            val rectYPx = visibleRect.top - windowLocation[1]

            // Locale.US keeps a dot as the decimal separator, so the number stays valid JSON in
            // locales that use commas.
            return "{\"exposedPercentage\":${
                String.format(
                    Locale.US,
                    "%.2f",
                    exposedPercentage
                )
            },\"visibleRectangle\":{\"x\":${pxToDp(rectXPx, viewContext)},\"y\":${
                pxToDp(
                    rectYPx,
                    viewContext
                )
            },\"width\":${pxToDp(visibleRect.width(), viewContext)},\"height\":${
                pxToDp(
                    visibleRect.height(),
                    viewContext
                )
            }},\"occlusionRectangles\":null}"
        }
    }

    /**
     * Last exposure JSON sent; the whole string is compared, so any change in percentage or
     * rectangle triggers a new send.
     */
    private var lastExposureJson: String? = null

    /**
     * Called from several view listeners, so every Throwable is logged instead of being thrown
     * into the view system.
     */
    fun onExposureChange() {
        try {
            val exposureJson = buildExposureJson(webView)
            if (exposureJson != lastExposureJson){
                lastExposureJson = exposureJson
                // The JSON contains only double quotes, so it can sit inside the single-quoted
                // script argument.
                evaluateJavascript("mraid.onExposureChange('$exposureJson');")
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Failed onExposureChange() for MRAID: ${Log.getStackTraceString(e)}")
        }
    }

    /**
     * Kept as a field so the same instance can be removed from the ViewTreeObserver on detach.
     */
    private val windowFocusListener = ViewTreeObserver.OnWindowFocusChangeListener {
        onViewableChange(isFullyVisible(webView))
        onExposureChange()
    }

    /**
     * Scrolling can change the visible part without any layout change, so it also refreshes
     * viewability and exposure.
     */
    private val scrollListener = ViewTreeObserver.OnScrollChangedListener {
        onViewableChange(isFullyVisible(webView))
        onExposureChange()
    }

    init {
        // Listen for relevant View events for later use.

        // Whenever view size changes, TELL JAVASCRIPT
        webView.addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val newWidth = right - left
            val newHeight = bottom - top
            val oldWidth = oldRight - oldLeft
            val oldHeight = oldBottom - oldTop
            // Only real width or height changes are sent; a layout pass that only moves the view
            // skips onSizeChange but still refreshes exposure.
            if (newWidth != oldWidth || newHeight != oldHeight) {
                this.onSizeChange(pxToDp(newWidth, view.context), pxToDp(newHeight, view.context))
            }
            // Viewability is recomputed only while attached; after a detach, the detach listener
            // reports false.
            if (view.isAttachedToWindow) {
                onViewableChange(isFullyVisible(webView))
            }

            onExposureChange()
        }

        // Whenever view visibility changes, TELL JAVASCRIPT
        webView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Registered on each attach because a view can get a different ViewTreeObserver
                // after it moves to another window.
                v.viewTreeObserver.addOnWindowFocusChangeListener(windowFocusListener)
                v.viewTreeObserver.addOnScrollChangedListener(scrollListener)
                // Save current position to be used later
                webView.post {
                    // Runs after the attach has been laid out, so the stored rect reflects the
                    // view's first on-screen position and the exposure sent next uses that layout.
                    val rect = Rect()
                    webView.getGlobalVisibleRect(rect)
                    defaultRect = rect
                    onExposureChange()
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                // A ViewTreeObserver that is no longer alive throws when listeners are removed
                // from it, so a dead or null observer is skipped.
                v.viewTreeObserver?.takeIf { it.isAlive }?.let {
                    it.removeOnWindowFocusChangeListener(windowFocusListener)
                    it.removeOnScrollChangedListener(scrollListener)
                }

                // Tells the script the ad is not viewable before moving it to the HIDDEN state,
                // then recomputes exposure.
                onViewableChange(false)
                onStateChange(MraidJsInterface.State.HIDDEN)

                onExposureChange()
            }
        })

        // onViewAttachedToWindow does not fire for an attach that happened before construction, so
        // the focus and scroll listeners are added here.
        if (webView.isAttachedToWindow) {
            webView.viewTreeObserver.addOnWindowFocusChangeListener(windowFocusListener)
            webView.viewTreeObserver.addOnScrollChangedListener(scrollListener)
        }
    }

    /**
     * Converts each edge to dp separately and takes width and height as differences of the
     * converted edges; left 0 and right 300 px at density 2 give width 150.
     */
    private fun getPosition(rect: Rect): String {
        val args = mutableMapOf<String, Int>()
        val context = webView.context

        args["x"] = pxToDp(rect.left, context)
        args["y"] = pxToDp(rect.top, context)
        args["width"] = pxToDp(rect.right, context) - pxToDp(rect.left, context)
        args["height"] = pxToDp(rect.bottom, context) - pxToDp(rect.top, context)

        return defaultJson.encodeToString(args)
    }

    @JavascriptInterface
    override fun close() {
        try {
            onClose?.invoke()
        } catch (e: Throwable) {
            Log.e(TAG, "Failed close() for MRAID: ${Log.getStackTraceString(e)}")
        }

        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun createCalendarEvent(parameters: String?) {
        onError("not_implemented", "createCalendarEvent")
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun expand() {
        // The no-argument overload forwards to the URL overload, so subclasses need to override
        // only that one.
        expand(null)
    }

    @JavascriptInterface
    override fun expand(url: String?) {
        onError("not_implemented", "expand")
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun getCurrentAppOrientation(): String {
        try {
            val context = webView.context
            val orientation = context.resources.configuration.orientation
            // Any value other than landscape, including an undefined orientation, is reported as
            // portrait.
            val orientationString = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                "landscape"
            } else {
                "portrait"
            }
            // Null when no Activity is found in the context chain, which makes "locked" false.
            val requestedOrientation = findActivity(context)?.requestedOrientation

            // Only the four fixed orientations count as locked; sensor-based variants such as
            // SCREEN_ORIENTATION_SENSOR_LANDSCAPE report unlocked.
            return "{\"orientation\":\"${orientationString}\",\"locked\":${
                requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            }}"
        } catch (e: Throwable) {
            Log.e(TAG, "Failed getCurrentAppOrientation() for MRAID: ${Log.getStackTraceString(e)}")
        }
        // Fallback value
        return "{\"orientation\":\"portrait\",\"locked\":false}"
    }

    @JavascriptInterface
    override fun getCurrentPosition(): String {
        val rect = Rect()
        // Uses the current global visible rect, so a clipped view reports only its visible part.
        webView.getGlobalVisibleRect(rect)
        try {
            return getPosition(rect)
        } catch (e: Exception) {
            Log.e(TAG, "Failed getCurrentPosition() for MRAID: ${Log.getStackTraceString(e)}")
        }
        // Fallback
        return "{}"
    }

    @JavascriptInterface
    override fun getDefaultPosition(): String {
        try {
            val rect = this.defaultRect
            // Before the first post-attach capture there is no rect, and the result is "{}".
            return rect?.let { getPosition(rect) } ?: "{}"
        } catch (e: Exception) {
            Log.e(TAG, "Failed getCurrentPosition() for MRAID: ${Log.getStackTraceString(e)}")
        }
        // Fallback
        return "{}"
    }

    @JavascriptInterface
    override fun getLocation(): String {
        // No location is provided; the script receives an error and an empty object.
        onError("not_implemented", "getLocation")
        return "{}"
    }

    @JavascriptInterface
    override fun getMaxSize(): String {
        val args = mutableMapOf<String, Int>()
        try {
            val context = webView.context
            // The maximum size is the WebView's own size; before the first layout, when it is 0,
            // the full display size is used.
            var width = webView.width
            var height = webView.height
            if (width <= 0 || height <= 0) {
                // Fallback to display metrics
                width = context.resources.displayMetrics.widthPixels
                height = context.resources.displayMetrics.heightPixels

            }
            args["width"] = pxToDp(width, context)
            args["height"] = pxToDp(height, context)

            return defaultJson.encodeToString(args)
        } catch (e: Exception) {
            Log.e(TAG, "Failed getMaxSize() for MRAID: ${Log.getStackTraceString(e)}")
        }
        // Fallback
        return "{}"
    }

    @JavascriptInterface
    override fun getPlacementType(): String? {
        onError("not_implemented", "getPlacementType")
        // Returns null after the error, so the script gets no placement type.
        return null
    }

    @JavascriptInterface
    override fun getScreenSize(): String {
        val args = mutableMapOf<String, Int>()
        try {
            val context = webView.context
            // Screen size comes from the display metrics of the WebView's context resources,
            // converted to dp.
            val width = context.resources.displayMetrics.widthPixels
            val height = context.resources.displayMetrics.heightPixels
            args["width"] = pxToDp(width, context)
            args["height"] = pxToDp(height, context)

            return defaultJson.encodeToString(args)
        } catch (e: Exception) {
            Log.e(TAG, "Failed getMaxSize() for MRAID: ${Log.getStackTraceString(e)}")
        }
        // Fallback
        return "{}"
    }

    @JavascriptInterface
    override fun javaScriptCallback(
        handlerHash: String?,
        method: String?,
        value: String?
    ) {
        // The arguments are ignored; the call only completes the pending native call.
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun onOrientationPropertiesChanged(properties: String?) {
        // A null argument skips decoding, malformed JSON is logged, and completion is sent in
        // every case.
        if (properties != null) {
            try {
                onOrientationPropertiesChange?.invoke(
                    defaultJson.decodeFromString<OrientationProperties>(properties)
                )
            } catch (e: Throwable) {
                Log.e(TAG, "Failed onOrientationPropertiesChanged() for MRAID: ${Log.getStackTraceString(e)}")
            }
        }

        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun open(url: String?) {
        try {
            // When the view is an AdWebView, navigation is allowed only after a recent tap and is
            // otherwise reported as blocked; any other WebView type goes straight to onOpen.
            val adWebView = webView as? AdWebView
            if (adWebView != null && !adWebView.wasRecentlyTapped) {
                adWebView.reportBlockedNavigation("mraid.open", url)
            } else {
                onOpen?.invoke(url)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Failed open() for MRAID: ${Log.getStackTraceString(e)}")
        }

        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun playVideo(url: String?) {
        onError("not_implemented", "playVideo")
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun resize() {
        onError("not_implemented", "resize")
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun storePicture(url: String?) {
        onError("not_implemented", "storePicture")
        notifyMraidEventHandler()
    }

    /**
     * No optional MRAID features are supported.
     */
    @JavascriptInterface
    override fun supports(feature: String?): Boolean {
        return false
    }

    @JavascriptInterface
    override fun unload() {
        onError("not_implemented", "unload")
        notifyMraidEventHandler()
    }

    /**
     * Follows the baseContext chain until it reaches an Activity. It stops with null at the first
     * context that is not a ContextWrapper, or at a null base. Activity is checked inside the
     * ContextWrapper branch because an Activity is itself a ContextWrapper.
     */
    private fun findActivity(context: Context): Activity? {
        var leaf: Context? = context
        while (true) {
            when (leaf) {
                is ContextWrapper -> {
                    when (leaf) {
                        is Activity -> {
                            return leaf
                        }
                        else -> {
                            leaf = leaf.baseContext
                        }
                    }
                }
                else -> {
                    return null
                }
            }
        }
    }

    companion object {
        /**
         * The tag is the base class's simple name, so subclasses log under it too.
         */
        private val TAG: String = BaseMraidJsInterface::class.java.simpleName
    }
}
