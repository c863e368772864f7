/*
 * Bridges a Dalmeria interstitial or rewarded ad to the host's unit request. The SDK's load
 * callback stores the ad and reports success, showAd plays the stored ad at most once, and the
 * ad's show listener forwards shown, clicked, closed and rewarded to the request.
 */
package com.velvovik.adapters.bluesea

import android.app.Activity
import com.dalmeria.sdk.AdError
import com.dalmeria.sdk.AdLoadCallback
import com.dalmeria.sdk.DalmeriaAd
import com.dalmeria.sdk.ad.BaseAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest

/** Loads an interstitial or rewarded ad for the host, shows it in AdActivity and reports each step. */
class BlueSeaFullscreenLoader(
    private val request: MediationAdUnitRequest,
) : MediationAdLoader, AdLoadCallback, DalmeriaAd.ShowListener {
    private var ad: DalmeriaAd? = null

    override fun onAdLoaded(ad: BaseAd) {
        this.ad = ad as DalmeriaAd
        request.onSuccess()
    }

    override fun onAdLoadError(error: AdError) = request.onFailure(BlueSeaErrorMapper.fromError(error))

    override fun showAd(activity: Activity) {
        val loaded = ad ?: return request.onFailure(com.cleversolutions.ads.AdError("The ad is not loaded"))
        // Cleared before showing, so a second showAd without a new load reports the not-loaded
        // failure instead of playing the same ad again.
        ad = null
        loaded.show(activity, this)
    }

    override fun onAdShown() = request.onAdShown()

    override fun onAdClicked() = request.onAdClicked()

    override fun onAdClosed() = request.onAdClosed()

    override fun onUserRewarded() = request.onAdRewarded()
}
