/*
 * Exposes a bridge call that waits an optional number of milliseconds and then sends an empty JSON
 * object through the callback. Each call runs as its own job in one shared scope, and close()
 * cancels that scope.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement

class SetTimeout : ClosableModule {
    /**
     * SupervisorJob keeps one failed timer from cancelling the other timers in this scope.
     */
    private val coroutineScope =
        CoroutineScope(CoroutineName("AdkitSetTimeout") + Dispatchers.IO + SupervisorJob() + bridgeModuleCrashHandler("setTimeout"))

    @Serializable
    data class SetTimeoutProps(val milliseconds: Long? = null)

    fun setTimeout(props: JsonElement?, onPayload: suspend (String) -> Unit): Job =
        coroutineScope.bridgeLaunch(onPayload) {
            // Absent props or a JSON null both decode to null, so no delay is applied.
            val timeoutProps = props?.let { defaultJson.decodeFromJsonElement(
                SetTimeoutProps.serializer().nullable, it) }
            val milliseconds: Long? = timeoutProps?.milliseconds
            // Without a delay the payload is delivered right away
            if (milliseconds != null) delay(milliseconds)

            onPayload("{}")
        }

    override fun close() {
        // Cancelling the scope stops any timer still suspended in delay before it sends its
        // payload.
        coroutineScope.cancel("SetTimeout closed")
    }
}
