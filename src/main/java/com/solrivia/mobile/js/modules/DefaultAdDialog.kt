/*
 * Bridges the bundle's adDialog calls to an AdDialog. Each call decodes its JSON props and runs
 * under bridgeLaunch on a main-thread scope. It replies through onPayload with {} or an error
 * payload. Dialog callbacks become JSON events that are pushed back into the bundle by evaluating
 * a dispatch script. close destroys the dialog and then cancels the scope that every call and
 * event runs on.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.interstitialads.AdDialog
import com.solrivia.mobile.js.asJsTemplateHalf
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.errorPayload
import com.solrivia.mobile.solriviaMain
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The bridge's `adDialog` module over an [AdDialog]. Calls run on the main thread. Dialog events go
 * back to the bundle as `adDialogEvents.dispatch(json)` with `{event, id?, ctaId?, url?, error?}`;
 * events: click, webViewClick, webViewNavigationBlocked, error (load) and close, displayed,
 * showError, windowLost (show).
 */
class DefaultAdDialog(private val dialog: AdDialog) : AdDialogModule, ClosableModule {
    /**
     * SupervisorJob keeps one failed call from cancelling the others. The handler reports, under
     * "adDialog", whatever bridgeGuard rethrows.
     */
    private val coroutineScope = CoroutineScope(
        solriviaMain.immediate + CoroutineName("SolriviaAdDialog") + SupervisorJob() + bridgeModuleCrashHandler("adDialog"),
    )

    /**
     * Holds the scene index for switchScene; when it is absent, the call changes nothing but still
     * answers {}.
     */
    @Serializable
    data class SwitchProps(val scene: Int? = null)

    override fun load(
        props: JsonElement?,
        onPayload: suspend (String) -> Unit,
        evaluateJavaScript: suspend (String) -> Unit,
    ) {
        coroutineScope.bridgeLaunch(onPayload) {
            // Null or JSON-null props fall back to the default LoadProps.
            val loadProps = props?.let { defaultJson.decodeFromJsonElement(AdDialog.LoadProps.serializer().nullable, it) }
                ?: AdDialog.LoadProps()
            val emit = emitter(evaluateJavaScript)
            // Each load callback becomes an event that carries the id. click also carries ctaId,
            // the two web view events carry url, and error carries the message. For example,
            // onClick(2, 5) dispatches {"event":"click","id":2,"ctaId":5}.
            val events = AdDialog.Events(
                onClick = { id, ctaId -> emit("click", id, ctaId, null, null) },
                onWebViewClick = { id, url -> emit("webViewClick", id, null, url, null) },
                onWebViewNavigationBlocked = { id, url -> emit("webViewNavigationBlocked", id, null, url, null) },
                onError = { id, error -> emit("error", id, null, null, error) },
            )
            // The bridge reply waits for the load to finish. A LoadFailure is answered with its
            // error instead of being thrown.
            when (val result = dialog.load(loadProps, events)) {
                is AdDialog.LoadSuccess -> onPayload("{}")
                is AdDialog.LoadFailure -> onPayload(errorPayload(result.error))
            }
        }
    }

    override fun show(
        props: JsonElement?,
        onPayload: suspend (String) -> Unit,
        evaluateJavaScript: suspend (String) -> Unit,
    ) {
        coroutineScope.bridgeLaunch(onPayload) {
            val showProps = props?.let { defaultJson.decodeFromJsonElement(AdDialog.ShowProps.serializer().nullable, it) }
                ?: AdDialog.ShowProps()
            val emit = emitter(evaluateJavaScript)
            // The reply goes out once dialog.show returns. Whether the dialog was displayed,
            // closed, failed or lost its window reaches the bundle only as events.
            dialog.show(
                showProps,
                AdDialog.ShowEvents(
                    onDialogClose = { emit("close", null, null, null, null) },
                    onDisplayed = { emit("displayed", null, null, null, null) },
                    onError = { error -> emit("showError", null, null, null, error) },
                    onWindowLost = { emit("windowLost", null, null, null, null) },
                ),
            )
            onPayload("{}")
        }
    }

    override fun dismiss(onPayload: suspend (String) -> Unit) {
        coroutineScope.bridgeLaunch(onPayload) {
            // If dismiss throws, bridgeLaunch turns the failure into an error reply.
            dialog.dismiss()
            onPayload("{}")
        }
    }

    override fun switchScene(props: JsonElement?, onPayload: suspend (String) -> Unit) {
        coroutineScope.bridgeLaunch(onPayload) {
            val scene = props?.let { defaultJson.decodeFromJsonElement(SwitchProps.serializer().nullable, it) }?.scene
            scene?.let { dialog.switchScene(it) }
            onPayload("{}")
        }
    }

    override fun close() {
        // A failure in destroy is swallowed, so the scope is cancelled either way.
        runCatching { dialog.destroy() }
        coroutineScope.cancel("AdDialog closed")
    }

    /** Builds the event sender: the dialog calls back on the main thread, the script runs on this scope. */
    private fun emitter(evaluateJavaScript: suspend (String) -> Unit): (String, Int?, Int?, String?, String?) -> Unit =
        { event, id, ctaId, url, error ->
            val json = buildJsonObject {
                // Null fields are left out, so the bundle sees only the keys the event carries.
                put("event", event)
                id?.let { put("id", it) }
                ctaId?.let { put("ctaId", it) }
                url?.let { put("url", it) }
                error?.let { put("error", it) }
            }.toString()
            coroutineScope.launch {
                // Each event runs in its own launch on the scope, so the dialog's callback does
                // not wait for the script. The typeof check makes the script a no-op while
                // adDialogEvents is undefined.
                evaluateJavaScript("typeof adDialogEvents !== 'undefined' && adDialogEvents.dispatch(`${json.asJsTemplateHalf()}`);")
            }
        }
}
