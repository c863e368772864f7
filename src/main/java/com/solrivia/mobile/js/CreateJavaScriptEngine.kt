/*
 * Picks the WebView-backed engine when the platform and engine class are available, and otherwise
 * returns an UnsupportedJavaScriptEngine that answers every script with "{}".
 */
package com.solrivia.mobile.js

import android.content.Context
import android.webkit.WebView
import com.solrivia.mobile.logger.LogContext
import com.solrivia.mobile.logger.LogService

fun createJavaScriptEngine(
    context: Context,
    javaScriptModules: JavaScriptModules,
    bundleSource: JSBundleSource,
    logService: LogService,
    logContextProvider: () -> LogContext = { LogContext() },
): JavaScriptEngine {
    return try {
        // getMethod throws when the WebView class lacks this method, and Class.forName throws when
        // the engine class is absent. Either failure, or one from the constructor, falls to the
        // catch.
        WebView::class.java.getMethod("getCurrentWebViewPackage")
        Class.forName("com.solrivia.mobile.js.AndroidJavaScriptEngine")
        AndroidJavaScriptEngine(context, javaScriptModules, bundleSource, logService, logContextProvider)
    } catch (e: Throwable) {
        UnsupportedJavaScriptEngine()
    }
}
