package com.solrivia.mobile.js.modules

import io.ktor.client.engine.HttpClientEngine

/**
 * Engine override for every SDK HTTP client ([createTrackedHttpClient], [SharedHttpClients]):
 * examples and tests point it at a stand-in network; null uses Ktor's default engine.
 */
object TestHttpEngine {
    @Volatile
    var engineFactory: (() -> HttpClientEngine)? = null
}
