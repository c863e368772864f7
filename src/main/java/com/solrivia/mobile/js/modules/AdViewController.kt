/*
 * Bridges script calls to host callbacks: each method runs on solriviaMain.immediate, invokes its
 * callback if set, then replies "{}".
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.solriviaMain
import com.solrivia.mobile.js.defaultJson
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement

/**
 * Controller for ad view actions.
 */
class AdViewController {
    /** Called when the ad view is dismissed. */
    var onDismiss: (() -> Unit)? = null

    /** Called with the requested scene index. */
    var onSwitch: ((Int) -> Unit)? = null

    /**
     * The callback runs first, so the reply follows the dismiss handler.
     */
    suspend fun dismiss(onPayload: suspend (String) -> Unit) = withContext(solriviaMain.immediate) {
        onDismiss?.invoke()
        onPayload("{}")
    }

    suspend fun switchScene(props: JsonElement?, onPayload: suspend (String) -> Unit) =
        withContext(solriviaMain.immediate) {
            bridgeGuard(onPayload) {
                // Null props or JSON null give p = null, while {"scene":2} yields scene 2.
                val p = props?.let { defaultJson.decodeFromJsonElement(SwitchProps.serializer().nullable, it) }
                // With no scene nothing switches, but "{}" is still sent.
                p?.scene?.let { onSwitch?.invoke(it) }
                onPayload("{}")
            }
        }

    @Serializable
    data class SwitchProps(val scene: Int? = null)
}
