/*
 * Shows a loaded banner; the result must be Success, since the cast throws otherwise.
 */
package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize

internal suspend fun showLoadedResult(
    view: BannerView,
    adSize: AdSize,
    result: AdService.Result,
) = view.show(adSize, (result as AdService.Result.Success).loadResult)
