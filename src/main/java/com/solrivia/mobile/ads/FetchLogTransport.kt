package com.solrivia.mobile.ads

import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.logger.LogTransport

// No-op body used by FetchLogTransport.post
internal val fetchLogTransportNoOpPost: suspend (String) -> Unit = { }

/** The SDK's own log transport: its post drops what it is given ([fetchLogTransportNoOpPost]). */
class FetchLogTransport(private val fetch: Fetch) : LogTransport {
    override suspend fun post(url: String, headers: Map<String, String>, body: String) {
        fetchLogTransportNoOpPost(body)
    }
}
