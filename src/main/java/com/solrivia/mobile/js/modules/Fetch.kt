package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.errorPayload
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement

/** The bundle's `fetch`: HTTP requests over a tracked Ktor client that close() drains before closing. */
class Fetch : ClosableModule {
    private val inFlight = InFlightRequests()

    private val client = createTrackedHttpClient {
        SharedHttpClients.applyConfig(this)
        install(trackInFlightPlugin(inFlight))
    }

    private val coroutineScope = CoroutineScope(
        Dispatchers.IO + CoroutineName("SolriviaFetch") + SupervisorJob() + bridgeModuleCrashHandler("fetch"),
    )

    @Serializable
    data class Props(
        val url: String? = null,
        val method: String? = null,
        val headers: Map<String, String>? = null,
        val body: String? = null,
    )

    @Serializable
    data class Response(val status: Int, val headers: Map<String, String>, val body: String)

    /**
     * Props `{url, method = "GET", headers?, body?}`; answers `{"data":{"status":..,"headers":{..},"body":".."}}`
     * for any HTTP status, or `{"error":..}` when the url is missing or the request fails.
     */
    fun fetch(props: JsonElement?, onPayload: suspend (String) -> Unit): Job = coroutineScope.bridgeLaunch(onPayload) {
        // Counted until answered, so close() lets the answer out before it cancels the scope.
        inFlight.enter()
        try {
            request(props, onPayload)
        } finally {
            inFlight.leave()
        }
    }

    private suspend fun request(props: JsonElement?, onPayload: suspend (String) -> Unit) {
        val p = props?.let { defaultJson.decodeFromJsonElement(Props.serializer().nullable, it) }
        val url = p?.url
        if (url.isNullOrBlank()) {
            onPayload(errorPayload("url is missing"))
            return
        }
        val response = try {
            val r = client.request(url) {
                method = HttpMethod.parse((p.method ?: "GET").uppercase())
                p.headers?.forEach { (name, value) -> header(name, value) }
                p.body?.let { setBody(it) }
            }
            Response(r.status.value, r.headers.entries().associate { (k, v) -> k to v.joinToString(",") }, r.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            onPayload(errorPayload(e.message ?: e.toString()))
            return
        }
        onPayload("""{"data":${defaultJson.encodeToString(Response.serializer(), response)}}""")
    }

    /** Lets the requests in flight finish (bounded), then closes the client and the scope. */
    override fun close() {
        coroutineScope.launch {
            drainThenInvalidate(inFlight::awaitIdle) {
                closeTrackedHttpClient(client)
                coroutineScope.cancel("Fetch closed")
            }
        }
    }
}
