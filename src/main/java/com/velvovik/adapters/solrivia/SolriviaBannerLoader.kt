package com.velvovik.adapters.solrivia

import android.view.View
import com.cleversolutions.ads.AdError
import com.solrivia.mobile.bannerads.BannerLoadFailure
import com.solrivia.mobile.bannerads.BannerLoadResult
import com.solrivia.mobile.bannerads.BannerView
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest

/**
 * A banner loaded for the host's [request]: the SDK's load callback, whose failure goes to the
 * request, while the view's own callbacks report loaded, clicked, shown and closed.
 */
class SolriviaBannerLoader(
    private val bannerAd: BannerView,
    private val request: MediationAdUnitRequest,
) : MediationAdLoader, (BannerLoadResult) -> Unit {

    init {
        bannerAd.reportTo(request)
    }

    override fun invoke(result: BannerLoadResult) {
        if (result is BannerLoadFailure) request.onFailure(AdError(result.error))
    }

    override fun getView(): View = bannerAd

    override fun destroy() = bannerAd.destroy()
}

/** Routes the banner's callbacks to the host's [request]. */
internal fun BannerView.reportTo(request: MediationAdUnitRequest) {
    onLoaded = request::onSuccess
    onFailed = { error -> request.onFailure(AdError(error)) }
    onClicked = request::onAdClicked
    onDisplayed = request::onAdShown
    onClosed = request::onAdClosed
}
