package com.solrivia.mobile.interstitialads

/** Reports [error] for [base]'s creative via [InterstitialAdBase.reportBadCreative]. */
internal class BadCreativeReporter(
    private val base: InterstitialAdBase,
    private val error: String,
) {
    suspend operator fun invoke() {
        // Anything reportBadCreative throws propagates; nothing here catches it.
        base.reportBadCreative(error)
    }
}
