/*
 * Builds Ktor HTTP clients, taking the engine from TestHttpEngine's factory when one is set and
 * otherwise the default engine, and closes them.
 */
package com.solrivia.mobile.js.modules

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig

internal fun createTrackedHttpClient(configure: HttpClientConfig<*>.() -> Unit): HttpClient {
    val factory = TestHttpEngine.engineFactory
    return if (factory != null) {
        HttpClient(factory(), configure)
    } else {
        HttpClient(configure)
    }
}

internal fun closeTrackedHttpClient(client: HttpClient) {
    client.close()
}
