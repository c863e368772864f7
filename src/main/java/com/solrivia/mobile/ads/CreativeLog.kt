package com.solrivia.mobile.ads

/** Logs about the creative itself, as opposed to the bid. */
internal object CreativeLog {
    /** Reports that the creative could not be rendered, with [reason], and flushes the log. */
    suspend fun badCreative(adService: AdService, reason: String) {
        adService.sendLog("bad-creative", null, reason)
        adService.flushLogs()
    }
}
