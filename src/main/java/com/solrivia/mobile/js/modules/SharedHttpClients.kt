package com.solrivia.mobile.js.modules

import com.solrivia.mobile.IS_DEBUG

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.SIMPLE
import io.ktor.client.request.head

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps one lazily built HttpClient per pool key, shared by all callers; `get` serialises lookups
 * on `mutex`.
 */
internal object SharedHttpClients {
    internal const val POOL_ORTB: String = "ortb"
    internal const val POOL_LOG: String = "log"
    internal const val DEFAULT_TIMEOUT_MS: Long = 60_000L
    internal const val ORTB_WARMUP_URL: String = "https://ortb.adkit.example/"

    private val mutex = Mutex()
    private val clients: MutableMap<String, HttpClient> = mutableMapOf()
    private var factory: () -> HttpClient = ::defaultClient
    private var defaultTimeoutMillis: Long = DEFAULT_TIMEOUT_MS
    private val warmUpScope =
        CoroutineScope(CoroutineName("SharedHttpClientsWarmUp") + Dispatchers.IO + SupervisorJob())

    // Incremented whenever the pool is reset or its factory replaced; `resolve()` re-loops if
    // that happened mid-call so the returned client is always from the current pool.
    @Volatile
    private var poolEpoch: Int = 0

    private fun defaultClient(): HttpClient {
        val engineFactory = TestHttpEngine.engineFactory
        if (engineFactory != null) {
            val engine = engineFactory()
            // An engine from TestHttpEngine takes precedence; if the factory or its result is
            // null, Ktor's default engine is used.
            if (engine != null) return HttpClient(engine) { applyConfig(this) }
        }
        return HttpClient { applyConfig(this) }
    }

    private fun resolve(poolKey: String): HttpClient {
        while (true) {
            val startEpoch = poolEpoch
            // The first call for a key builds its client with the current factory; later calls
            // reuse it until the pool is cleared.
            val client = clients[poolKey] ?: factory().also { clients[poolKey] = it }
            // A concurrent resetForTest()/setFactoryForTest() may have swapped the pool out
            // from under us. If so, discard this result, clear the pool and retry.
            if (poolEpoch == startEpoch) return client
            clients.clear()
        }
    }

    fun applyConfig(config: HttpClientConfig<*>) {
        config.install(ContentEncoding) {
            gzip()
        }
        // Only log exchanges in debug builds.
        if (IS_DEBUG) {
            config.install(Logging) {
                logger = Logger.SIMPLE
                level = LogLevel.ALL
            }
        }
        config.install(HttpTimeout) {
            // Read when a client is built, so a changed timeout only reaches clients created
            // afterwards. The 60_000 ms default applies to request, connect and socket alike.
            requestTimeoutMillis = defaultTimeoutMillis
            connectTimeoutMillis = defaultTimeoutMillis
            socketTimeoutMillis = defaultTimeoutMillis
        }
    }

    suspend fun get(poolKey: String): HttpClient = mutex.withLock { resolve(poolKey) }

    internal fun resetForTest() {
        // Bumped first so a resolve() already running sees the change and retries against the
        // emptied pool.
        poolEpoch++
        clients.values.forEach { it.close() }
        clients.clear()
        factory = ::defaultClient
        defaultTimeoutMillis = DEFAULT_TIMEOUT_MS
    }

    internal fun setDefaultTimeoutForTest(ms: Long) {
        defaultTimeoutMillis = ms
    }

    internal fun setFactoryForTest(f: () -> HttpClient) {
        poolEpoch++
        clients.clear()
        factory = f
    }

    // Fire-and-forget: any failure of the warm-up is swallowed.
    fun warmUp(poolKey: String, url: String) {
        warmUpScope.launch {
            runCatching {
                // Goes through get(), so the warm-up creates or reuses the same pooled client that
                // later callers of this key receive.
                val client = get(poolKey)
                // HEAD, not GET — never pulls down a response body the warm-up discards.
                client.head(url)
            }
        }
    }
}
