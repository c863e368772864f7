/*
 * Carries commands both ways between native code and a web page. Native commands enter through
 * receiveCommand, are embedded in a JavaScript call and run through the callback that subscribe
 * stores. Page commands enter through sendCommand as JSON, are decoded and emitted on commands.
 * Until subscribe has run, and after close, received commands are not delivered.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.ads.WebViewChannel
import com.solrivia.mobile.js.MAX_JS_TEMPLATE_HALF
import com.solrivia.mobile.js.asJsTemplateHalf
import com.solrivia.mobile.js.defaultJson
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

class DefaultWebViewChannel : WebViewChannel, ClosableModule {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; only close() cancels the
     * whole scope. One launch runs at a time, in the order they were made, so commands reach the
     * page in the order they were received.
     */
    private val coroutineScope =
        CoroutineScope(
            Dispatchers.IO.limitedParallelism(1) + CoroutineName("SolriviaWebViewChannel") + SupervisorJob() + bridgeModuleCrashHandler("webViewChannel")
        )

    private var jsRoot: String? = null
    /**
     * Volatile because close may clear it from any thread while queued launches read it.
     */
    @Volatile private var evaluateJavaScript: (suspend (String) -> Unit)? = null

    /**
     * Later receiveCommand launches read jsRoot when they run, not when they are queued, so queued
     * commands also use the new root.
     */
    fun bindJsRoot(root: String) {
        jsRoot = root
    }

    /**
     * There is no replay, so commands emitted with no collector are lost, and emit suspends once
     * 64 are waiting for a slow collector.
     */
    private val _commands: MutableSharedFlow<WebViewChannel.Command> = MutableSharedFlow(extraBufferCapacity = 64)
    override val commands: SharedFlow<WebViewChannel.Command> = _commands.asSharedFlow()

    override fun close() {
        evaluateJavaScript = null
        coroutineScope.cancel("WebViewChannel closed")
    }

    override fun receiveCommand(command: WebViewChannel.Command) {
        coroutineScope.launch {
            // Both values are placed between backticks below, so they are converted first.
            val action = command.action.asJsTemplateHalf(MAX_JS_TEMPLATE_HALF)
            val payload = command.payload.asJsTemplateHalf(MAX_JS_TEMPLATE_HALF)
            // Without a bound JS root, fall back to the global channel object
            val js = jsRoot?.let {
                "$it?.receiveWebViewCommand(`$action`, `$payload`);"
            } ?: "webViewChannel.receiveCommand(`$action`, `$payload`);"
            // When the callback is null, the command is silently discarded.
            evaluateJavaScript?.invoke(js)
        }
    }

    fun sendCommand(
        props: JsonElement?,
        onPayload: suspend (payload: String) -> Unit,
    ): Job = coroutineScope.bridgeLaunch(onPayload) {
        // Null props or a JSON null give no command, but the caller still gets "{}".
        val command: WebViewChannel.Command? = props?.let {
            defaultJson.decodeFromJsonElement<WebViewChannel.Command?>(props)
        }

        // A full buffer makes this suspend, which delays the "{}" reply.
        command?.let { _commands.emit(it) }

        onPayload("{}")
    }

    fun subscribe(
        onPayload: suspend (payload: String) -> Unit,
        evaluateJavaScript: suspend (js: String) -> Unit,
    ): Job = coroutineScope.launch {
        // A later subscribe replaces the earlier callback. This runs on the same single-thread
        // queue, so it is ordered with the receiveCommand launches.
        this@DefaultWebViewChannel.evaluateJavaScript = evaluateJavaScript
        onPayload("{}")
    }
}
