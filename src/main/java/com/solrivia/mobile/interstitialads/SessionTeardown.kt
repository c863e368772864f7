package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.ads.AdService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * [InterstitialAdBase]'s own `destroy()` tear-down: cancels the session's coroutine scope, gives
 * in-flight report coroutines a bounded window to finish (via [ChildJobJoiner] on the [reports]
 * scope), then closes the AdService session before cancelling [reports].
 */
internal class SessionTeardown(
    private val ownScope: CoroutineScope,
    private val service: AdService,
    private val reports: CoroutineScope,
) {
    suspend operator fun invoke() {
        // Only ownScope is cancelled here. Report coroutines on reports keep running.
        ownScope.cancel("InterstitialAdBase destroyed")
        // bounded wait for in-flight report coroutines
        withTimeoutOrNull(REPORT_FLUSH_WINDOW) { ChildJobJoiner(reports)() }
        service.destroySession()
        // Any report still running after the window is cancelled, after the session is closed.
        reports.cancel("InterstitialAdBase destroyed")
    }

    companion object {
        /**
         * Milliseconds, as withTimeoutOrNull(Long) expects.
         */
        private const val REPORT_FLUSH_WINDOW = 2000L
    }
}
