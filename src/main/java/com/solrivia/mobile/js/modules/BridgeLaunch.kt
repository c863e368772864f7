package com.solrivia.mobile.js.modules

import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.js.errorPayload
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs [block]; if it throws, the bridge call is answered with `{"error":...}` so JS never waits
 * forever, and the failure is rethrown to be reported. Cancellation passes through unanswered.
 */
internal suspend fun bridgeGuard(onPayload: suspend (String) -> Unit, block: suspend () -> Unit) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        runCatching { onPayload(errorPayload(e.message ?: e.toString())) }
        throw e
    }
}

/** Launches one bridge call on this module scope under [bridgeGuard]; its failure reaches the scope's crash handler. */
internal fun CoroutineScope.bridgeLaunch(
    onPayload: suspend (String) -> Unit,
    block: suspend CoroutineScope.() -> Unit,
): Job = launch { bridgeGuard(onPayload) { block() } }

/** Crash handler for a bridge module's scope: reports what a call left uncaught under [module]. */
internal fun bridgeModuleCrashHandler(module: String): CoroutineExceptionHandler =
    CoroutineExceptionHandler { _, error -> reportBridgeModuleCrash(module, error) }

/** Sends a bridge module failure to the SDK log (dropped while no SDK instance exists). */
internal fun reportBridgeModuleCrash(module: String, error: Throwable, detail: String? = null) {
    runCatching {
        SolriviaMobileInternal.instance?.logSessionEvent("bridge-module-crash", "$module: ${error.message ?: error}", detail)
    }
}
