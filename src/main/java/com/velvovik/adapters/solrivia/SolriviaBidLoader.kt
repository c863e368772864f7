package com.velvovik.adapters.solrivia

import android.app.Activity
import android.view.View
import com.cleversolutions.ads.AdError
import com.solrivia.mobile.BidResult
import com.solrivia.mobile.bannerads.BannerView
import com.solrivia.mobile.interstitialads.InterstitialAdBase
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdLoader

/**
 * A bid for the host's [request], holding the banner or fullscreen ad it was made with: the SDK's
 * bid callback, which reports the price (or the SDK's error) to the request. The host's auction
 * outcome goes back to the SDK; a won bid's ad is then loaded and reports as a loaded ad does.
 */
class SolriviaBidLoader(
    private val request: MediationAdBidRequest,
    private val bannerAd: BannerView?,
    private val fullscreenAd: InterstitialAdBase?,
) : MediationAdLoader, (BidResult) -> Unit {

    @Volatile
    private var bid: BidResult.Success? = null

    init {
        bannerAd?.reportTo(request)
        fullscreenAd?.reportTo(request)
    }

    override fun invoke(result: BidResult) {
        when (result) {
            is BidResult.Success -> {
                bid = result
                request.onBidResponse(result.responseData.price ?: 0.0)
            }
            is BidResult.Failure -> request.onFailure(AdError(result.error))
        }
    }

    override fun onBidWin() {
        val bid = bid ?: return
        bid.notifyWin()
        bannerAd?.load(bid)
        fullscreenAd?.load(bid)
    }

    override fun onBidLoss(winnerNetwork: String, winnerPrice: Double) {
        bid?.notifyLoss(winnerNetwork, winnerPrice)
    }

    override fun getView(): View? = bannerAd

    override fun showAd(activity: Activity) {
        fullscreenAd?.show()
    }

    override fun destroy() {
        bannerAd?.destroy()
        fullscreenAd?.destroy()
    }
}
