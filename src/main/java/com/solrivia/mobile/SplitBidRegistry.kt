package com.solrivia.mobile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds at most one won bid's descriptor until it is loaded. A held bid expires after its TTL
 * (`expSec`): it is released and its `onExpired` runs. A lost bid leaves the slot. The win, loss and
 * release reports run on [scope]; their failures are only logged.
 */
internal class SplitBidRegistry<T>(
    private val scope: CoroutineScope,
    private val flowLog: (type: String, data: String?) -> Unit,
    private val reportLoss: suspend (requestId: String, reason: String, secondPriceCpm: Double) -> Unit,
    private val reportWin: suspend (requestId: String) -> Unit,
    private val reportRelease: suspend (requestId: String) -> Unit,
) {
    private class Entry<T>(val descriptor: T, val expiry: Job)

    private val lock = SyncLock()
    private val entries = LinkedHashMap<String, Entry<T>>()

    fun hasWonBidPending(): Boolean = lock.withLock { entries.isNotEmpty() }

    /** Stores [descriptor] for [requestId]; false when a won bid is already held. */
    fun put(requestId: String, descriptor: T, bidResult: BidResult.Success): Boolean = lock.withLock {
        if (entries.isNotEmpty()) return@withLock false
        val ttlMs = BidTtl.resolveSec(bidResult.responseData.expSec) * 1000L
        val expiry = scope.launch {
            delay(ttlMs)
            if (remove(requestId) == null) return@launch
            flowLog("bidding-bid-expired", requestId)
            report("bidding-bid-release") { reportRelease(requestId) }
            bidResult.onExpired?.invoke()
        }
        entries[requestId] = Entry(descriptor, expiry)
        bidResult.notifyWinAction = {
            scope.launch { report("bidding-bid-win") { reportWin(requestId) } }
        }
        bidResult.notifyLossAction = { winnerNetwork, winnerPrice ->
            remove(requestId)?.expiry?.cancel()
            scope.launch {
                report("bidding-bid-loss") { reportLoss(requestId, winnerNetwork ?: "", winnerPrice ?: 0.0) }
            }
        }
        true
    }

    /** Takes the descriptor stored for [requestId], or null when none is held. */
    fun consume(requestId: String): T? {
        val entry = remove(requestId) ?: return null
        entry.expiry.cancel()
        return entry.descriptor
    }

    /** Drops every held bid and releases it. */
    fun clear() {
        val dropped = lock.withLock { entries.toMap().also { entries.clear() } }
        dropped.forEach { (requestId, entry) ->
            entry.expiry.cancel()
            scope.launch { report("bidding-bid-release") { reportRelease(requestId) } }
        }
    }

    private fun remove(requestId: String): Entry<T>? = lock.withLock { entries.remove(requestId) }

    private suspend fun report(type: String, call: suspend () -> Unit) {
        runCatching { call() }.onFailure { error -> flowLog(type, "failed: ${error.message}") }
    }
}
