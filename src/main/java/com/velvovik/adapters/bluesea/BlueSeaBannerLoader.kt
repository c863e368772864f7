package com.velvovik.adapters.bluesea

import android.view.View
import com.dalmeria.sdk.AdError
import com.dalmeria.sdk.BSXAdView
import com.dalmeria.sdk.ad.BaseAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAdRequest

/** Hands the host the banner's view and reports its load and clicks to the host's request. */
class BlueSeaBannerLoader(
    private val request: MediationBannerAdRequest,
    private val adView: BSXAdView,
) : MediationAdLoader, BSXAdView.AdViewListener {

    override fun getView(): View = adView

    override fun onAdLoaded(ad: BaseAd) = request.onSuccess()

    override fun onAdLoadError(error: AdError) = request.onFailure(BlueSeaErrorMapper.fromError(error))

    override fun onAdClicked() = request.onAdClicked()
}
