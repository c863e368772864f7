package com.solrivia.mobile.js

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Bounds the wait for [bootstrap] to complete.
 *
 * One timeout latches the wait off so subsequent calls fail fast instead of each
 * running the clock out. [onBootstrapArmed] and [onStarted] clear the latch.
 * [onTimedOut] reports the bound that was exceeded.
 */
internal class ColdStartWait(
    private val timeoutMs: Long,
    private val onTimedOut: (ms: Long) -> Unit,
) {
    /**
     * Volatile so a latch set in one thread is seen by the others. Check and set are not atomic,
     * so concurrent callers may each time out.
     */
    @Volatile
    private var latched = false

    @Suppress("ReturnCount")
    suspend fun await(bootstrap: Deferred<Unit>): Boolean {
        if (latched) return false
        // bootstrap.await() yields Unit, so non-null means it completed. A failed bootstrap
        // rethrows here without latching.
        if (withTimeoutOrNull(timeoutMs) { bootstrap.await() } != null) return true
        latched = true
        onTimedOut(timeoutMs)
        return false
    }

    /** The bootstrap gate was (re-)armed — allow another wait. */
    fun onBootstrapArmed() { latched = false }

    /** The engine fully started — any cold-wait latch is moot. */
    fun onStarted() { latched = false }
}
