/*
 * Runs a two-step bidding pipeline: a suspend or callback-style bid loads an ad, resolves its
 * time-to-live (TTL) and keeps the descriptor in a registry keyed by requestId. A later load takes
 * that descriptor back and passes it to the host's render callback. The registry enforces one
 * pending won bid, so each successful bid must be followed by a load before another bid can
 * succeed. Host-facing failures go through a single reporting path that logs them, calls the
 * host's onFailed and forwards them to the ad service.
 */
package com.solrivia.mobile

import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.interstitialads.rethrowToHost
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Shared split-bid pipeline: [bid] loads an ad through [adService] and
 * stores its descriptor in the [SplitBidRegistry] under the response's
 * requestId; [load] consumes that descriptor and hands it to the host's
 * [startRender]. Instance-specific behaviour (what the descriptor `T`
 * carries, what rendering means, load gating) comes from the injected
 * lambdas.
 */
internal class SplitBidFlow<T>(
    private val scope: CoroutineScope,
    private val adService: AdService,
    private val flowLog: (type: String, data: String?) -> Unit,
    private val isDestroyed: () -> Boolean,
    private val onFailed: (error: String) -> Unit,
    private val startRender: (requestId: String, descriptor: T) -> Unit,
    private val loadBlocked: () -> String? = { null },
) {
    companion object {
        /**
         * Returned by both bid paths and by load before any work is started on the scope.
         */
        const val DESTROYED_ERROR = "Instance is destroyed"
        /**
         * Used both when the registry already holds a won bid and when storing a new bid is
         * refused.
         */
        const val WON_BID_PENDING_ERROR = "previous won bid is pending load"
    }

    // The three callbacks report loss, win and release to the ad service. Each wraps its Boolean
    // result in check, so a false answer reaches the registry as an IllegalStateException with the
    // message "evaluate failed".
    private val registry = SplitBidRegistry<T>(
        scope,
        flowLog,
        { requestId: String, reason: String, secondPriceCpm: Double ->
            check(adService.notifyBidLoss(requestId, reason, secondPriceCpm)) { "evaluate failed" }
        },
        { requestId: String ->
            check(adService.notifyBidWin(requestId)) { "evaluate failed" }
        },
        { requestId: String ->
            check(adService.releaseBid(requestId)) { "evaluate failed" }
        },
    )

    // Used for rejections inside bid so that each failure is logged with the same event type
    // before it is returned.
    private fun bidFailure(error: String): BidResult.Failure {
        flowLog("bidding-bid-failure", error)
        return BidResult.Failure(error)
    }

    /**
     * Reports a bid the registry rejected as lost with reason `expired`.
     */
    private fun releaseRejectedBid(requestId: String) {
        // Runs fire-and-forget so bid returns its failure without waiting for the loss report. The
        // outcome, including a false result turned into an exception by check, is only logged.
        scope.launch {
            runCatching { check(adService.notifyBidLoss(requestId, "expired", 0.0)) { "evaluate failed" } }
                .onSuccess { flowLog("bidding-bid-loss", "rejected") }
                .onFailure { error -> flowLog("bidding-bid-loss", "failed: ${error.message}") }
        }
    }

    // ==================================================================
    // Pipeline 1: `bid(loadParams) : BidResult`
    // ==================================================================

    suspend fun bid(loadParams: AdService.LoadParams, descriptorOf: (AdService.Result.Success) -> T): BidResult {
        // Checked before async, so a destroyed instance never starts a coroutine.
        if (isDestroyed()) return BidResult.Failure(DESTROYED_ERROR)

        // The body runs as a child of the flow's scope rather than the caller's, and the caller
        // suspends in await until it produces a result.
        return scope.async {
            flowLog("bidding-bid-start", null)
            // A new bid is refused while the previous won bid has not been loaded
            if (registry.hasWonBidPending()) {
                return@async bidFailure(WON_BID_PENDING_ERROR)
            }
            // A bid is also refused while the host refuses loads (an ad is showing).
            loadBlocked()?.let { return@async bidFailure(it) }
            val result = adService.load(loadParams)
            when (result) {
                is AdService.Result.Success -> {
                    // A missing responseInfo becomes a default ResponseData, and its requestId
                    // then decides whether the bid fails.
                    val responseData = result.loadResult.responseInfo ?: ResponseData()
                    val requestId = responseData.requestId ?: return@async bidFailure("requestId is null")
                    // Resolve the effective bid TTL once so the returned
                    // result and the registry use the same value
                    val effectiveResponseData = responseData.copy(
                        expSec = BidTtl.resolveSec(responseData.expSec),
                    )
                    // The same result object is stored and returned, so the caller later hands
                    // load a requestId that the registry knows.
                    val bidResult = BidResult.Success(effectiveResponseData)
                    // A false result from put means the slot is taken. The new bid is then
                    // reported as lost instead of stored.
                    if (registry.put(requestId, descriptorOf(result), bidResult)) {
                        flowLog("bidding-bid-success", null)
                        return@async bidResult
                    }
                    // Slot is full (the previous bid was never loaded) -
                    // reject this bid instead of evicting the pending one
                    releaseRejectedBid(requestId)
                    return@async bidFailure(WON_BID_PENDING_ERROR)
                }

                is AdService.Result.Failure -> {
                    // The log receives the raw error, which may be null, while the returned
                    // failure substitutes "unknown error".
                    flowLog("bidding-bid-failure", result.error)
                    return@async BidResult.Failure(result.error ?: "unknown error")
                }
            }
        }.await()
    }

    /**
     * Runs [doBid] on the scope and answers [callback] once through a
     * [OneShotAnswer]; destroyed instances are answered without touching
     * the scope.
     */
    fun bid(callback: (BidResult) -> Unit, doBid: suspend () -> BidResult) {
        // Both the coroutine body and the completion handler may answer. For example, if doBid
        // throws, the body never answers and the handler answers with the exception's message. On
        // normal completion the cause is null and only the body answers.
        val answer = OneShotAnswer(callback)
        if (isDestroyed()) {
            answer(BidResult.Failure(DESTROYED_ERROR))
            return
        }
        scope.launch {
            answer(doBid())
        }.invokeOnCompletion { cause ->
            if (cause != null) {
                // A cancelled bid is reported as a destroyed instance
                if (cause is CancellationException) {
                    // Covers a scope cancelled before or during doBid, so the caller still
                    // receives an answer.
                    answer(BidResult.Failure(DESTROYED_ERROR))
                } else {
                    answer(BidResult.Failure(cause.message ?: "bid failed"))
                }
            }
        }
    }

    // ==================================================================
    // Lifecycle primitives
    // ==================================================================

    /** Clears all bids held by the registry. */
    fun clear() = registry.clear()

    // ==================================================================
    // Pipeline 2: `load(bidResult)`
    // ==================================================================

    fun load(bidResult: BidResult.Success) {
        // A destroyed instance fails synchronously through the host callback
        if (isDestroyed()) {
            try {
                // onFailed is called directly on the caller's thread here, with no coroutine,
                // because there is no scope work for a destroyed instance.
                onFailed(DESTROYED_ERROR)
            } catch (cancellationException: CancellationException) {
                // Cancellation passes through unchanged. Any other exception from the host
                // callback is logged before being handed to rethrowToHost.
                throw cancellationException
            } catch (callbackFailure: Throwable) {
                flowLog("publisher-callback-threw", "onFailed: ${callbackFailure.message}")
                rethrowToHost(callbackFailure)
            }
            return
        }
        // Host gate; the flow has no own state
        loadBlocked()?.let { blockReason ->
            scope.launch { reportLoadError(blockReason) }
            return
        }
        val requestId = bidResult.responseData.requestId
        if (requestId == null) {
            scope.launch { reportLoadError("Load failure: invalid bidResult, requestId is null") }
            return
        }
        // Looks up the descriptor stored by bid under this requestId. Null means no descriptor is
        // held for it, and the load ends with an error.
        val descriptor = registry.consume(requestId)
        if (descriptor == null) {
            scope.launch {
                reportLoadError("Load failure: loaded result not found for request $requestId")
            }
            return
        }
        flowLog("bidding-load-start", null)
        // Rendering starts synchronously on the caller's thread. Its failures reach the host only
        // if the render code wraps itself in renderGuard.
        startRender(requestId, descriptor)
    }

    /**
     * Runs [render]; a failure is reported as a load error
     * ([reportLoadError]) and [onError] supplies the fallback value.
     * `CancellationException` always propagates.
     */
    suspend fun <R> renderGuard(onError: suspend (Throwable) -> R, render: suspend () -> R): R = try {
        // The load error is reported before onError runs, so the host is told of the failure
        // before the fallback value is computed.
        render()
    } catch (cancellationException: CancellationException) {
        throw cancellationException
    } catch (renderFailure: Throwable) {
        reportLoadError("Load failure: render failed: ${renderFailure.message}")
        onError(renderFailure)
    }

    // ==================================================================
    // Lifecycle primitives
    // ==================================================================

    /**
     * Logs the load error, notifies the host through [onFailed] and
     * forwards the error to [adService].
     */
    suspend fun reportLoadError(error: String) {
        flowLog("bidding-load", error)
        try {
            // The order is log, then host callback, then ad service. A callback that throws
            // cancellation stops the report before onAdError.
            onFailed(error)
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (callbackFailure: Throwable) {
            flowLog("publisher-callback-threw", "onFailed: ${callbackFailure.message}")
            rethrowToHost(callbackFailure)
        }
        adService.onAdError(error)
    }

}
