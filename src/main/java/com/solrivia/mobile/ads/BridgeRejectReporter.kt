package com.solrivia.mobile.ads

internal class BridgeRejectReporter(
    private val send: (String) -> Unit = { }
) {
    // Each distinct reason is reported only once
    private val reported: MutableSet<String> = LinkedHashSet()

    // Repeated reasons are dropped, and the default send discards every reason.
    fun reject(reason: String) {
        if (reported.add(reason)) {
            send(reason)
        }
    }
}
