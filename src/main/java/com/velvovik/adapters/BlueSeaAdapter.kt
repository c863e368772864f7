/*
 * Connects the mediation core to DalmeriaSDK. initAds reads the app id and may replace the
 * reported mediation info from request parameters. It then applies privacy settings and starts the
 * SDK with this adapter as its listener. The onInitialized and onInitFailed callbacks report back
 * to the stored init request. Each load builds a loader that also acts as the SDK listener and
 * returns it at once; the SDK later reports the result through that loader. Bid requests go
 * through the same load methods, and a non-null bidResponse selects the token-based SDK overload.
 * mediationInfo is shared state that every load passes to the SDK.
 */
package com.velvovik.adapters

import android.content.Context
import com.dalmeria.sdk.AdActivity
import com.dalmeria.sdk.BSXAdView
import com.dalmeria.sdk.DalmeriaSDK
import com.dalmeria.sdk.Consent
import com.dalmeria.sdk.MediationInfo
import com.velvovik.adapters.bluesea.BlueSeaBannerLoader
import com.velvovik.adapters.bluesea.BlueSeaErrorMapper
import com.velvovik.adapters.bluesea.BlueSeaFullscreenLoader
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationRtbAdapter
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.android.CAS

class BlueSeaAdapter : MediationRtbAdapter(), DalmeriaSDK.OnInitListener {
    /**
     * The default identity sent with every load. initAds replaces it when the request carries a
     * cas_mediation parameter.
     */
    private var mediationInfo = MediationInfo("CAS", CAS.getSDKVersion(), "1.9.0.0")

    override fun getSDKVersion(): String {
        return DalmeriaSDK.getVersionName()
    }

    override fun getAdapterVersion(): String {
        return "1.9.0.0"
    }

    override fun getMinSDKVersion(): String {
        return "1.9.0"
    }

    override fun supportBidding(): Int {
        return 1063
    }

    override fun getActivityClass(): Class<*>? {
        return AdActivity::class.java
    }

    override fun initAds(request: MediationInitAdRequest) {
        // If requireAppID yields null, the method returns without calling DalmeriaSDK.init, so no
        // init callback follows from here.
        val appId: String = request.requireAppID() ?: return

        // Only the name parameter triggers a replacement. A missing SDK-version parameter falls
        // back to the CAS SDK version.
        request.getStrParameter("cas_mediation")?.let { name ->
            mediationInfo = MediationInfo(
                name,
                request.getStrParameter("cas_mediation_sdk_ver") ?: CAS.getSDKVersion(),
                adapterVersion
            )
        }

        // Privacy is applied before init, so the consent flags are already set when the SDK
        // starts.
        onUserPrivacyChanged(request.privacy)
        DalmeriaSDK.init(request.context, appId, this)
    }

    override fun onInitialized() {
        getInitRequest().onSuccess()
    }

    /**
     * Maps the SDK failure code and message into a mediation error for the pending init request.
     */
    override fun onInitFailed(code: Int, message: String?) {
        getInitRequest().onFailure(BlueSeaErrorMapper.fromCode(code, message))
    }

    /**
     * Reads its context from the init request, so it relies on getInitRequest() being available
     * when it is called.
     */
    override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
        val context: Context = getInitRequest().context

        // Each consent flag is sent only when the privacy object returns a non-null value. Unknown
        // settings leave the SDK unchanged.
        privacy.hasConsent(78)?.let { consent ->
            DalmeriaSDK.setUserConsent(context, Consent.GDPR, consent)
        }
        // The CCPA consent value is the opposite of opt-out: an opt-out of true sends false.
        privacy.isOptOutSaleUS()?.let { optOut ->
            DalmeriaSDK.setUserConsent(context, Consent.CCPA, optOut == false)
        }
        // COPPA is also inverted: when COPPA applies, the SDK is given false.
        privacy.isAppliesCOPPA()?.let { isAgeRestricted ->
            DalmeriaSDK.setUserConsent(context, Consent.COPPA, isAgeRestricted == false)
        }
    }

    override fun isInitialized(): Boolean {
        return DalmeriaSDK.isInitialized()
    }

    /**
     * When the token result carries an error, the signal request fails. Otherwise a null token is
     * reported as an empty string.
     */
    override fun collectSignals(request: MediationAdSignalRequest) {
        val result = DalmeriaSDK.getToken()
        val error = result.getError()
        if (error != null) {
            request.onFailure(BlueSeaErrorMapper.fromError(error))
        } else request.onSuccess(result.getToken() ?: "")
    }

    /**
     * Ad-view formats are cast to banner requests. Interstitial and rewarded formats are matched
     * by their value, and any other format goes to the base class.
     */
    override fun fetchAdBid(request: MediationAdBidRequest): MediationAdLoader {
        // Bid requests are routed to the matching regular load path.
        if (request.format.isAdView()) {
            return loadAd(request as MediationBannerAdRequest)
        }
        return when (request.format.value) {
            AdFormat.INTERSTITIAL.value -> loadAd(request as MediationInterstitialAdRequest)
            AdFormat.REWARDED.value -> loadAd(request as MediationRewardedAdRequest)
            else -> super.fetchAdBid(request)
        }
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader {
        // Size id 3 is not built here; the base class handles it.
        if (request.getAdSizeId() == 3) {
            return super.loadAd(request)
        }
        val blueAdView = BSXAdView(request.context, request.unitId)
        // The view's layout params come from the request before loading, and it carries the shared
        // mediation info.
        blueAdView.setLayoutParams(request.createAdLayout())
        blueAdView.setMediationInfo(mediationInfo)

        val bannerLoader = BlueSeaBannerLoader(request, blueAdView)
        // The loader is registered as the view listener before loadAd runs, so no early callback
        // is missed.
        blueAdView.setAdViewListener(bannerLoader)

        // A bid response means this load continues an auction, so it loads that response instead
        // of a plain waterfall load.
        if (request.bidResponse != null) {
            blueAdView.loadAd(request.bidResponse)
        } else {
            blueAdView.loadAd()
        }
        return bannerLoader
    }

    /**
     * Fullscreen loads return the loader straight away. DalmeriaSDK reports the outcome through
     * that loader, which is its listener.
     */
    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader {
        val adLoader = BlueSeaFullscreenLoader(request)

        if (request.bidResponse != null) {
            DalmeriaSDK.loadInterstitialAd(
                request.unitId,
                request.bidResponse,
                mediationInfo,
                adLoader
            )
        } else {
            DalmeriaSDK.loadInterstitialAd(request.unitId, mediationInfo, adLoader)
        }
        return adLoader
    }

    /**
     * Works the same as the interstitial path but calls the SDK's rewarded-video load methods.
     */
    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader {
        val adLoader = BlueSeaFullscreenLoader(request)

        if (request.bidResponse != null) {
            DalmeriaSDK.loadRewordVideoAd(
                request.unitId,
                request.bidResponse,
                mediationInfo,
                adLoader
            )
        } else {
            DalmeriaSDK.loadRewordVideoAd(request.unitId, mediationInfo, adLoader)
        }
        return adLoader
    }
}
