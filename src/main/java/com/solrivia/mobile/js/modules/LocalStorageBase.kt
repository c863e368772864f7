/*
 * Routes JSON-encoded storage calls to abstract suspend key-value operations that subclasses
 * implement. Each public call decodes its props into Props, runs through bridgeLaunch on one
 * shared IO scope, and answers via onPayload. close cancels that shared scope, ending work still
 * in flight.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.valuePayload
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

abstract class LocalStorageBase : LocalStorage, ClosableModule {
    /**
     * SupervisorJob keeps one failed call from cancelling the other calls that share this scope.
     */
    private val coroutineScope = CoroutineScope(
        Dispatchers.IO +
            CoroutineName("SolriviaLocalStorage") +
            SupervisorJob() +
            bridgeModuleCrashHandler("localStorage"),
    )

    @Serializable
    data class Props(val key: String? = "", val value: String? = "")

    override fun close() {
        coroutineScope.cancel("LocalStorage closed")
    }

    override fun setItem(props: JsonElement?, onPayload: suspend (String) -> Unit) {
        coroutineScope.bridgeLaunch(onPayload) {
            val typed = props?.let { defaultJson.decodeFromJsonElement<Props?>(it) }
            // A null key or null props skips the write, but the caller still receives the empty
            // object reply.
            typed?.key?.let { setItem(it, typed.value) }
            onPayload("{}")
        }
    }

    override fun getItem(props: JsonElement?, onPayload: suspend (String) -> Unit) {
        coroutineScope.bridgeLaunch(onPayload) {
            val typed = props?.let { defaultJson.decodeFromJsonElement<Props?>(it) }
            val value = typed?.key?.let { getItem(it) }
            // A missing key or missing props still answers with a payload for a null value
            onPayload(valuePayload(value))
        }
    }

    /**
     * value can be null here, because Props allows a null value.
     */
    abstract suspend fun setItem(key: String, value: String?)

    abstract suspend fun getItem(key: String): String?
}
