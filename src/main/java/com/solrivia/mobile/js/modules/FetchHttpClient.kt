package com.solrivia.mobile.js.modules

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Upper bound for the pre-shutdown drain in [drainThenInvalidate] — a
 * safety net so a wedged handler can't strand the close() call.
 */
internal const val SESSION_DRAIN_TIMEOUT_MS: Long = 5_000L

/**
 * Orderly two-phase shutdown for any closable session: first let the
 * caller [awaitIdle] for in-flight work to drain (bounded by
 * [SESSION_DRAIN_TIMEOUT_MS], swallowing timeouts), then [invalidate].
 */
internal suspend fun drainThenInvalidate(awaitIdle: suspend () -> Unit, invalidate: () -> Unit) {
    // On timeout the result is just null, so invalidate runs either way and close finishes within
    // about 5 s.
    withTimeoutOrNull(SESSION_DRAIN_TIMEOUT_MS) { awaitIdle() }
    invalidate()
}

/**
 * Client plugin that registers every outgoing send with [tracker] for as
 * long as the request is in flight.
 */
internal fun trackInFlightPlugin(tracker: InFlightRequests): ClientPlugin<Unit> =
    createClientPlugin("SolriviaInFlightRequests") {
        on(Send) { request ->
            tracker.enter()
            try {
                proceed(request)
            } finally {
                // In finally so leave runs on failure or cancellation too; otherwise the count
                // never returns to idle and every drain waits the full timeout.
                tracker.leave()
            }
        }
    }
