/*
 * Loads a banner of the given size and passes the load result to the one-shot answer.
 */
package com.solrivia.mobile.bannerads

import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.OneShotAnswer
import com.solrivia.mobile.ads.AdSize

internal suspend fun loadAndAnswer(
    answer: OneShotAnswer<BannerLoadResult>,
    view: BannerView,
    adSize: AdSize,
    loadParams: LoadParams,
) = answer(view.load(adSize, loadParams))
