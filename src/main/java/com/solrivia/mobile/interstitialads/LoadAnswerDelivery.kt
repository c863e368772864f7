package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.OneShotAnswer

/** Runs [base]'s load and hands its outcome back to the caller's one-shot [answer]. */
internal class LoadAnswerDelivery(
    private val answer: OneShotAnswer<InterstitialLoadResult>,
    private val base: InterstitialAdBase,
    private val loadParams: LoadParams,
) {
    suspend operator fun invoke() {
        // If load throws, answer is never called and the exception propagates.
        answer(base.load(loadParams))
    }
}
