/*
 * Serves a string key/value cache to the JS bridge: getItem and setItem each decode a JSON Props
 * object on an IO coroutine, read or change the shared map, and answer once through onPayload.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.valuePayload
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

object InAppMemoryCacheCommon : InAppMemoryCache {

    @Serializable
    data class Props(val key: String? = null, val value: String? = null)

    /**
     * SupervisorJob keeps one failed bridge call from cancelling the scope, so later calls still
     * launch.
     */
    private val coroutineScope = CoroutineScope(
        Dispatchers.IO + CoroutineName("SolriviaInAppMemoryCache") +
            SupervisorJob() + bridgeModuleCrashHandler("inAppMemoryCache"),
    )

    /**
     * In-memory key/value store shared by [getItem] and [setItem], which run on several IO threads.
     */
    internal val cache: MutableMap<String, String> = ConcurrentHashMap()

    override fun getItem(props: JsonElement?, onPayload: suspend (payload: String) -> Unit) {
        coroutineScope.bridgeLaunch(onPayload) {
            val decodedProps = props?.let { defaultJson.decodeFromJsonElement<Props?>(it) }
            // Missing props, a null decode and a null key all reply with a null value payload, the
            // same reply an unknown key gets.
            if (decodedProps?.key != null) {
                val value = cache[decodedProps.key]
                onPayload(valuePayload(value))
            } else {
                onPayload(valuePayload(null))
            }
        }
    }

    override fun setItem(props: JsonElement?, onPayload: suspend (payload: String) -> Unit) {
        coroutineScope.bridgeLaunch(onPayload) {
            val decodedProps = props?.let { defaultJson.decodeFromJsonElement<Props?>(it) }
            // A null value deletes the entry, so {"key":"a"} removes "a"; without a key nothing
            // changes, yet "{}" is still sent.
            if (decodedProps != null && decodedProps.key != null) {
                if (decodedProps.value != null) {
                    cache[decodedProps.key] = decodedProps.value
                } else {
                    cache.remove(decodedProps.key)
                }
            }
            onPayload("{}")
        }
    }

}
