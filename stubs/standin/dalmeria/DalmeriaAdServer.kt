/*
 * Stand-in for the Dalmeria ad server, which cannot be reached here: a loopback HTTP server with
 * the endpoints the Dalmeria SDK posts JSON to: /init (app registration and load settings), /ad
 * (ad requests), /bid (the bidder a mediation server asks with the SDK's token; its payload is what
 * a payload load takes) and /event (the event collector). Point SdkConfig.get().endpoint at [url].
 */
package standin.dalmeria

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class DalmeriaAdServer : AutoCloseable {
    /** App ids the server knows; others are refused (init status 101, ad status 104, no bid). */
    val apps: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Placement id to the ad type it serves (1 banner, 2 interstitial, 3 rewarded); others get no fill. */
    val placements: MutableMap<String, Int> = ConcurrentHashMap()

    /** The load timeout the init settings give; null leaves it out. */
    @Volatile var loadTimeoutMillis: Int? = null

    /** How long an ad request waits before it is answered. */
    @Volatile var adDelayMillis: Long = 0

    /** While set, every request is answered with this HTTP status and no body. */
    @Volatile var failStatus: Int? = null

    /** The bidder's price, in CPM. */
    @Volatile var bidPrice: Double = 1.5

    /** The bodies of the ad requests and of the events received, in arrival order. */
    val adRequests: MutableList<JsonObject> = CopyOnWriteArrayList()
    val events: MutableList<JsonObject> = CopyOnWriteArrayList()

    private val threads = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        executor = threads
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private fun handle(exchange: HttpExchange) {
        failStatus?.let { exchange.sendResponseHeaders(it, -1); return }
        val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString().ifEmpty { "{}" }).jsonObject
        val answer: JsonObject? = when (exchange.requestURI.path) {
            "/init" -> init(body)
            "/ad" -> {
                adRequests += body
                Thread.sleep(adDelayMillis)
                ad(body.string("appId"), body.string("placementId"))
            }
            "/bid" -> bid(body)
            "/event" -> JsonObject(emptyMap()).also { events += body }
            else -> { exchange.sendResponseHeaders(404, -1); return }
        }
        if (answer == null) {
            exchange.sendResponseHeaders(204, -1)
            return
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun JsonObject.string(name: String): String? = get(name)?.jsonPrimitive?.takeIf { it.isString }?.content

    private fun init(body: JsonObject): JsonObject = buildJsonObject {
        val appId = body.string("appId")
        if (appId !in apps) {
            put("status", 101)
            put("message", "unknown app $appId")
            return@buildJsonObject
        }
        put("status", 1)
        putJsonObject("settings") { loadTimeoutMillis?.let { putJsonObject("timeout") { put("millis", it) } } }
    }

    /** An ad of the placement's own type, whatever type was asked for. */
    private fun ad(appId: String?, placementId: String?): JsonObject = buildJsonObject {
        val type = placements[placementId]
        when {
            appId !in apps -> { put("status", 104); put("message", "app $appId is not registered") }
            type == null -> put("status", 2)
            else -> {
                val id = UUID.randomUUID().toString()
                put("status", 1)
                put("timestamp", System.currentTimeMillis())
                putJsonObject("ad") {
                    put("id", id)
                    put("placementId", placementId)
                    put("adType", type)
                    put("html", "<html><body><a href=\"https://dalmeria.example/click/$id\">Dalmeria ad $id</a></body></html>")
                }
            }
        }
    }

    /** A bid for the token's app: the price and the ad response as payload; no bid (204) when there is no ad. */
    private fun bid(body: JsonObject): JsonObject? {
        val token = body.string("token") ?: return null
        val app = runCatching { Json.parseToJsonElement(Base64.getDecoder().decode(token).decodeToString()).jsonObject }
            .getOrNull() ?: return null
        val response = ad(app.string("appId"), body.string("placementId"))
        if (response["status"]?.jsonPrimitive?.intOrNull != 1) return null
        return buildJsonObject {
            put("price", bidPrice)
            put("payload", response.toString())
        }
    }

    override fun close() {
        server.stop(0)
        threads.shutdownNow()
    }
}
