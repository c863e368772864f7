/*
 * Manages an ad WebView's load lifecycle and reports it through nullable callback properties. It
 * also routes every navigation either to the external-link callback or to a blocked-navigation
 * report. Loading state lives in two flags, isLoaded and isError. markLoaded, handleTimeout and
 * onRenderProcessGone each check both flags before acting, so at most one of onFinishLoading or
 * onError fires. Main-frame requests with any scheme other than data or about get an empty 204
 * response instead of loading. Resource and HTTP errors are collected as host:code strings, which
 * are appended to the timeout error message.
 */
package com.solrivia.mobile.ads

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream

/**
 * With a null timeoutMsec no timer is posted; otherwise it is the delay in milliseconds before
 * handleTimeout runs.
 */
open class AdWebViewClient(
    private val timeoutMsec: Long? = null,
) : WebViewClient() {

    companion object {
        private const val TAG = "AdWebViewClient"
        private const val HTTP_NO_CONTENT = 204
        /**
         * Main-frame requests with these schemes pass through shouldInterceptRequest unchanged;
         * every other main-frame scheme is answered with an empty response.
         */
        private val OWN_LOAD_SCHEME_SET = setOf("data", "about")
        /**
         * Bounds how many host:code entries are kept, so the timeout message stays short.
         */
        private const val MAX_RESOURCE_ERRORS = 10
    }

    var onStartLoading: (() -> Unit)? = null
    var onFinishLoading: (() -> Unit)? = null
    var onOpenExternalLink: ((String?) -> Unit)? = null
    var onError: ((errorCause: String) -> Unit)? = null

    /**
     * Timers go to the main looper, so handleTimeout runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var isLoaded = false
    private var isError = false
    /**
     * Holds strings like "host:404"; because it is a set, a repeated host and code pair is stored
     * only once.
     */
    private val resourceErrorList = mutableSetOf<String>()

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (view == null) {
            Log.e(TAG, "onPageStarted failed, WebView is null")
            return
        }

        try {
            super.onPageStarted(view, url, favicon)

            // Each onPageStarted before the first load posts a new timer, and none is removed. A
            // timer that fires after loading or an error does nothing because handleTimeout checks
            // isLoaded and isError.
            if (!isLoaded) {
                timeoutMsec?.let { timeout ->
                    mainHandler.postDelayed({
                        handleTimeout(view, timeout)
                    }, timeout)
                }
            }

            onStartLoading?.invoke()
        } catch (e: Exception) {
            Log.e(TAG, "onPageStarted failed for url: $url : ${Log.getStackTraceString(e)}")
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // The gesture flag is true only when the request reports one; a null request gives a null
        // url and no gesture.
        return handleNavigation(view, request?.url?.toString(), request?.hasGesture() == true)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return handleNavigation(view, url, hasGesture = false)
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        if (request == null) return null

        // Subresource and iframe requests are never filtered here, only main-frame ones.
        if (!request.isForMainFrame) return super.shouldInterceptRequest(view, request)
        val scheme = request.url?.scheme

        if (scheme in OWN_LOAD_SCHEME_SET) return super.shouldInterceptRequest(view, request)

        (view as? AdWebView)?.reportBlockedNavigation(
            trigger = "intercept",
            url = request.url?.toString()
        )

        // An empty 204 body leaves the main frame blank instead of loading the target page.
        return WebResourceResponse(
            "text/plain", "utf-8", HTTP_NO_CONTENT, "No Content",
            emptyMap(), ByteArrayInputStream(ByteArray(0))
        )
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        recordResourceError(request, error?.errorCode)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        recordResourceError(request, errorResponse?.statusCode)
    }

    /**
     * The first visible paint already counts as loaded, so onFinishLoading can fire before
     * onPageFinished; the later markLoaded call is then ignored.
     */
    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        if (view == null) {
            Log.e(TAG, "onPageCommitVisible failed, WebView is null")
            return
        }
        markLoaded()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // After a timeout or renderer loss, a late finish neither reports loading nor changes the
        // background.
        if (isError) return

        if (view == null) {
            Log.e(TAG, "onPageFinished failed, WebView is null")
            return
        }

        Log.d(TAG, "onPageFinished: $view")

        try {
            markLoaded()
            view.setBackgroundColor(Color.TRANSPARENT)
        } catch (e: Exception) {
            Log.e(TAG, "onPageFinished failed for url: $url : ${Log.getStackTraceString(e)}")
        }
    }

    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean = try {
        val didCrash = detail?.didCrash()
        // The error is reported only if nothing was reported yet, but the AdWebView is released in
        // every case.
        if (!isLoaded && !isError) {
            isError = true
            onError?.invoke("WebView render process gone (didCrash=$didCrash)")
        }
        (view as? AdWebView)?.release()
        // Returning true tells WebView the loss was handled, so the app process is not killed
        // along with the renderer.
        true
    } catch (e: Exception) {
        // The renderer is already gone; report it as handled either way.
        true
    }

    private fun handleNavigation(view: WebView?, url: String?, hasGesture: Boolean): Boolean {
        Log.d(TAG, "shouldOverrideUrlLoading, url: $url")
        if (view == null) {
            Log.e(TAG, "shouldOverrideUrlLoading failed, WebView is null")
            return false
        }

        try {
            val adWebView = view as? AdWebView
            // hasGesture is only set for user gestures; wasRecentlyTapped covers the legacy
            // 2-arg override, which delivers no gesture flag.
            if (hasGesture || adWebView?.wasRecentlyTapped == true) {
                onOpenExternalLink?.invoke(url)
            } else {
                adWebView?.reportBlockedNavigation(trigger = "override", url = url)
            }
        } catch (e: Exception) {
            Log.e(TAG, "shouldOverrideUrlLoading failed for url: $url : ${Log.getStackTraceString(e)}")
        }

        // Always returns true, so WebView never follows a navigation itself; the URL either goes
        // to the callback or is dropped.
        return true
    }

    private fun markLoaded() {
        if (isLoaded || isError) return
        isLoaded = true
        onFinishLoading?.invoke()
    }

    private fun recordResourceError(request: WebResourceRequest?, code: Int?) {
        // Requests without a host, such as data URLs, are not recorded.
        if (request?.url?.host == null) return
        // Once 10 distinct entries are stored, later errors are dropped.
        if (resourceErrorList.size < MAX_RESOURCE_ERRORS) {
            resourceErrorList.add("${request.url.host}:${code ?: "?"}")
        }
    }

    private fun handleTimeout(view: WebView?, timeoutMs: Long) {
        if (!isLoaded && !isError) {
            // isError is set before release and the callback, so a later finish or commit cannot
            // also report success.
            isError = true
            (view as? AdWebView)?.release()
            // Example: with entries a.com:404 and b.com:-2 and a 5000 ms timeout, the message
            // reads "WebView load timed out in 5000 ms; failed=a.com:404,b.com:-2".
            val details = if (resourceErrorList.isEmpty()) "" else "; failed=${resourceErrorList.joinToString(",")}"
            onError?.invoke("WebView load timed out in $timeoutMs ms$details")
        }
    }
}
