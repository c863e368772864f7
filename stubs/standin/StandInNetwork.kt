/*
 * Stand-in for the SDK's network, which cannot be reached here: a Ktor MockEngine serving the
 * bundle CDN (BuildKonfig.BUNDLE_URL: info.json, bundle.js, config.json), the bid exchange the
 * bundle posts to, and the event collector the bundle flushes to. Examples and tests hand it to
 * the SDK through TestHttpEngine.engineFactory.
 */
package standin

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.headersOf
import java.io.IOException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class StandInNetwork {
    companion object {
        const val CDN_HOST = "sdk.adsdk.example"
        const val EXCHANGE_HOST = "ortb.exchange.example"
        const val EVENTS_HOST = "events.exchange.example"
    }

    /** What the CDN serves as `info.json` and `bundle.js`; null answers 404. */
    @Volatile var bundleInfo: String? = null
    @Volatile var bundle: String? = null

    /** The remote configuration served as `config.json`. */
    val flags: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    /** The exchange's price for a creative size, in CPM. */
    @Volatile var priceFor: (width: Int, height: Int) -> Double = { w, h -> 0.5 + (w * h) / 100_000.0 }

    /** The bid's lifetime that the exchange answers, in seconds. */
    @Volatile var expSec: Int = 300

    /** When true every request fails as if the device were offline. */
    @Volatile var offline: Boolean = false

    /** Bodies of the bid requests and of the event batches received, in arrival order. */
    val bidRequests: MutableList<String> = CopyOnWriteArrayList()
    val events: MutableList<String> = CopyOnWriteArrayList()

    fun engine(): HttpClientEngine = MockEngine { request -> handle(request) }

    private suspend fun MockRequestHandleScope.handle(request: HttpRequestData): HttpResponseData {
        if (offline) throw IOException("network is unreachable")
        val path = request.url.encodedPath
        return when (request.url.host) {
            CDN_HOST -> when (path) {
                "/info.json" -> text(bundleInfo, "application/json")
                "/bundle.js" -> text(bundle, "application/javascript")
                "/config.json" -> text(buildJsonObject { put("flags", JsonObject(flags.mapValues { (_, v) -> JsonPrimitive(v) })) }.toString(), "application/json")
                else -> text(null, "text/plain")
            }
            EXCHANGE_HOST ->
                if (request.method == HttpMethod.Post) auction(bodyOf(request)) else respond("", HttpStatusCode.MethodNotAllowed)
            EVENTS_HOST -> {
                events.add(bodyOf(request))
                text("{}", "application/json")
            }
            else -> throw UnknownHostException(request.url.host)
        }
    }

    private fun MockRequestHandleScope.text(body: String?, type: String): HttpResponseData =
        if (body == null) respond("not found", HttpStatusCode.NotFound)
        else respond(body, HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, type))

    /** Answers the first impression: no bid (204) when its floor is above the price for its size. */
    private fun MockRequestHandleScope.auction(body: String): HttpResponseData {
        bidRequests.add(body)
        val request = Json.parseToJsonElement(body).jsonObject
        val imp = request["imp"]?.jsonArray?.firstOrNull()?.jsonObject
            ?: return respond("", HttpStatusCode.BadRequest)
        val banner = imp["banner"]?.jsonObject
        val width = banner?.get("w")?.jsonPrimitive?.intOrNull ?: 320
        val height = banner?.get("h")?.jsonPrimitive?.intOrNull ?: 480
        val floor = imp["bidfloor"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        val price = priceFor(width, height)
        if (floor > price) return respond("", HttpStatusCode.NoContent)
        val bidId = UUID.randomUUID().toString()
        val answer = buildJsonObject {
            put("id", request["id"]?.jsonPrimitive?.content ?: UUID.randomUUID().toString())
            put("bidid", UUID.randomUUID().toString())
            putJsonArray("seatbid") {
                add(buildJsonObject {
                    putJsonArray("bid") {
                        add(buildJsonObject {
                            put("id", bidId)
                            put("impid", imp["id"]?.jsonPrimitive?.content ?: "1")
                            put("price", price)
                            put("w", width)
                            put("h", height)
                            put("exp", expSec)
                            put("adm", creative(bidId, width, height))
                        })
                    }
                })
            }
        }
        return respond(answer.toString(), HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "application/json"))
    }

    private fun creative(bidId: String, width: Int, height: Int): String =
        "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"></head>" +
            "<body style=\"margin:0\"><a id=\"ad\" href=\"https://advertiser.example/landing?bid=$bidId\">" +
            "<div style=\"width:${width}px;height:${height}px;background:#1e5aa8;color:#ffffff;" +
            "font:bold 20px sans-serif;display:flex;align-items:center;justify-content:center\">Ad</div>" +
            "</a></body></html>"

    private fun bodyOf(request: HttpRequestData): String = when (val content = request.body) {
        is OutgoingContent.ByteArrayContent -> content.bytes().decodeToString()
        else -> ""
    }
}
