package com.velvovik.adapters.solrivia

import android.app.Activity
import com.cleversolutions.ads.AdError
import com.solrivia.mobile.interstitialads.InterstitialAdBase
import com.solrivia.mobile.interstitialads.InterstitialLoadFailure
import com.solrivia.mobile.interstitialads.InterstitialLoadResult
import com.solrivia.mobile.rewardedads.RewardedAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest

/**
 * An interstitial or rewarded ad loaded for the host's [request]: the SDK's load callback, whose
 * failure goes to the request, while the ad's own callbacks report loaded, clicked, shown, closed
 * and rewarded.
 */
class SolriviaAdLoader(
    private val ad: InterstitialAdBase,
    private val request: MediationAdUnitRequest,
) : MediationAdLoader, (InterstitialLoadResult) -> Unit {

    init {
        ad.reportTo(request)
    }

    override fun invoke(result: InterstitialLoadResult) {
        if (result is InterstitialLoadFailure) request.onFailure(AdError(result.error))
    }

    override fun showAd(activity: Activity) = ad.show()

    override fun destroy() = ad.destroy()
}

/** Routes the fullscreen ad's callbacks to the host's [request]. */
internal fun InterstitialAdBase.reportTo(request: MediationAdUnitRequest) {
    onLoaded = request::onSuccess
    onFailed = { error -> request.onFailure(AdError(error)) }
    onClicked = request::onAdClicked
    onDisplayed = request::onAdShown
    onClosed = request::onAdClosed
    if (this is RewardedAd) onRewarded = request::onAdRewarded
}
