package com.solrivia.mobile

/** Resolves a bid's time-to-live: the response's `expSec` when positive, else the default. */
internal object BidTtl {
    const val DEFAULT_SEC: Int = 300

    fun resolveSec(expSec: Int?): Int = expSec?.takeIf { it > 0 } ?: DEFAULT_SEC
}
