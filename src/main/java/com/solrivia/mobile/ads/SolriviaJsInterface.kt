/*
 * Bridges a WebView page and native code in both directions. Commands emitted on
 * WebViewChannel.commands are collected from construction until destroy, and each one is evaluated
 * in the page as a receive-command script. The page calls the JavascriptInterface methods to push
 * commands back into the channel or to trigger the scene, close and close-button callbacks. Those
 * callbacks are launched in the main-dispatcher scope, and their failures are reported as bridge
 * crashes. Missing arguments are logged as bridge-reject session events, each reason at most once
 * per instance.
 */
package com.solrivia.mobile.ads

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.solriviaMain
import com.solrivia.mobile.js.modules.reportBridgeModuleCrash
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class SolriviaJsInterface(
    private val script: String,
    private val webView: WebView,
    private val webViewChannel: WebViewChannel
) {
    /**
     * SupervisorJob keeps one failed callback coroutine from cancelling the command collector or
     * other callbacks, and the empty handler drops anything that escapes runCatching.
     */
    private val coroutineScope: CoroutineScope =
        CoroutineScope(
            solriviaMain.immediate + CoroutineName("SolriviaJsInterface") + SupervisorJob() +
                    CoroutineExceptionHandler { _, _ -> }
        )

    var onSwitchScene: ((Int) -> Unit)? = null
    var onClose: (() -> Unit)? = null
    var onNativeCloseVisible: ((Boolean) -> Unit)? = null

    init {
        coroutineScope.launch {
            webViewChannel.commands.collect {
                receiveCommand(it)
            }
        }
    }

    fun destroy() {
        // Cancelling the scope also stops the command collection started in init.
        coroutineScope.cancel("SolriviaJsInterface destroyed")
    }

    fun onReady() {
        // Posted so that evaluation happens on the WebView's thread, whichever thread calls
        // onReady.
        webView.post {
            webView.evaluateJavascript(script) { }
        }
    }

    fun receiveCommand(command: WebViewChannel.Command) {
        webView.evaluateJavascript(solriviaReceiveCommandScript(command)) { }
    }

    /**
     * Nothing is logged when no SolriviaMobileInternal instance exists.
     */
    private val rejectReporter = BridgeRejectReporter { reason ->
        SolriviaMobileInternal.instance?.logSessionEvent("bridge-reject", detail = reason)
    }

    @Suppress("unused")
    @JavascriptInterface
    fun sendCommand(action: String?, payload: String?) =
        runCatching {
            if (action == null) {
                rejectReporter.reject("action missing or not a string")
            } else {
                // Runs on the calling thread rather than in the coroutine scope, and a null
                // payload is passed through unchanged.
                webViewChannel.receiveCommand(WebViewChannel.Command(action, payload))
            }
        }.getOrElse {
            reportBridgeModuleCrash("solriviaJsInterface.sendCommand", it)
        }

    @JavascriptInterface
    fun switchScene(scene: Int) {
        coroutineScope.launch {
            runCatching { onSwitchScene?.invoke(scene) }.onFailure {
                reportBridgeModuleCrash("solriviaJsInterface.switchScene", it, null)
            }
        }
    }

    /**
     * Fractional numbers are truncated toward zero, so 2.7 selects scene 2 and -1.5 selects scene
     * -1.
     */
    @JavascriptInterface
    fun switchScene(scene: Double) { switchScene(scene.toInt()) }

    @JavascriptInterface
    fun switchScene(scene: String?) =
        runCatching {
            if (scene == null) {
                rejectReporter.reject("scene missing or not a string")
            } else {
                // Non-numeric scene strings fall back to scene 0
                val sceneInt = scene.toIntOrNull() ?: 0
                switchScene(sceneInt)
            }
        }.getOrElse {
            reportBridgeModuleCrash("solriviaJsInterface.switchScene", it)
        }

    @Suppress("unused")
    @JavascriptInterface
    fun close() {
        coroutineScope.launch {
            runCatching { onClose?.invoke() }.onFailure {
                reportBridgeModuleCrash("solriviaJsInterface.close", it, null)
            }
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun setNativeCloseVisible(visible: Boolean) {
        coroutineScope.launch {
            runCatching { onNativeCloseVisible?.invoke(visible) }.onFailure {
                reportBridgeModuleCrash("solriviaJsInterface.setNativeCloseVisible", it, null)
            }
        }
    }

}
