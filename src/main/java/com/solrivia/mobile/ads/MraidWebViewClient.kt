/*
 * Intercepts WebView resource requests so that the first request whose last path segment is
 * mraid.js gets a locally built script instead of a network load. The script body sets
 * window.MRAID_ENV from the MraidEnv values and the constants, then appends the given MRAID
 * script, so the environment object exists before that script runs. Later mraid.js requests get an
 * empty script, and every other URL goes to the AdWebViewClient handling.
 */
package com.solrivia.mobile.ads

import android.annotation.SuppressLint
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.solrivia.mobile.SDK_VERSION
import com.solrivia.mobile.ads.mraid.MraidEnv
import java.io.ByteArrayInputStream

internal class MraidWebViewClient(
    env: MraidEnv,
    private val mraidScript: String,
    timeoutMsec: Long? = null
) : AdWebViewClient(timeoutMsec) {

    /**
     * Invoked from shouldInterceptRequest just before the injected script response is handed back.
     */
    var onMraidScriptInjected: (() -> Unit)? = null
    /**
     * Set on the first mraid.js match so that the script is served at most once per client
     * instance.
     */
    private var mraidServed = false

    private val windowMraidEnv by lazy {
        """window.MRAID_ENV = {version: "$MRAID_VERSION",""" +
            """sdk: "$SDK_NAME",""" +
            """sdkVersion: "$SDK_VERSION",""" +
            """appId: "${env.appId}",""" +
            """ifa: "${env.ifa}",""" +
            """limitAdTracking: ${env.limitAdTracking},""" +
            """coppa: ${env.coppa}};"""
    }

    private val mraidInjectionJavascript by lazy { "javascript:$windowMraidEnv$mraidScript" }

    private fun createMraidInjectionResponse(): WebResourceResponse? {
        return if (mraidInjectionJavascript.isNotEmpty()) {
            onMraidScriptInjected?.invoke()
            WebResourceResponse("text/javascript", "UTF-8", mraidInjectionJavascript.toByteArray().inputStream())
        } else {
            Log.e(TAG, "Failed to inject $MRAID_JS into twoPart mraid webview")
            null
        }
    }

    private fun emptyScriptResponse() =
        WebResourceResponse("text/javascript", "UTF-8", ByteArrayInputStream(ByteArray(0)))

    /**
     * The whole URL is lowercased and the query is not part of the last path segment, so a path
     * ending in /MRAID.JS followed by ?v=2 still matches.
     */
    private fun matchesInjectionUrl(url: String): Boolean {
        return MRAID_JS == Uri.parse(url.lowercase()).lastPathSegment
    }

    @SuppressLint("NewApi", "Deprecation")
    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        return when (url) {
            null -> super.shouldInterceptRequest(view, url as String?)
            else ->
                when (matchesInjectionUrl(url)) {
                    false -> super.shouldInterceptRequest(view, url)
                    // mraid.js is served once; later requests get an empty script
                    true -> when (mraidServed) {
                        // An empty body rather than null, so a repeat request is answered locally
                        // instead of being loaded again.
                        true -> emptyScriptResponse()
                        false -> {
                            mraidServed = true
                            createMraidInjectionResponse()
                        }
                    }
                }
        }
    }

    companion object {
        private val TAG: String = MraidWebViewClient::class.java.simpleName
        private const val MRAID_JS = "mraid.js"
        private const val MRAID_VERSION = "3.0"
        private const val SDK_NAME = "solrivia"
    }
}
