package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.ads.AdService

/**
 * Loads the dialog for a successful [AdService.Result] via [InterstitialAdBase.loadDialog].
 */
internal class DialogLoader(
    private val base: InterstitialAdBase,
    private val result: AdService.Result,
) {
    suspend operator fun invoke(): AdDialog.LoadResult {
        // Throws ClassCastException unless result is Success, so callers must check first.
        return base.loadDialog((result as AdService.Result.Success).loadResult)
    }
}
