/*
 * Connects the mediation core to SolriviaMobile. initAds turns away requests where COPPA applies
 * and records the current activity as resumed. It then initializes the SDK with the app key and
 * privacy params and maps the result back to the request. The same privacy params are built for
 * init, for privacy changes and for a hand-over to the AppLovin adapter. Bid and load paths create
 * a Solrivia ad object and wrap it in a loader that also serves as its callback. They start the
 * bid or load with shared LoadParams and return the loader at once. Banner size ids 0, 1 and 2 map
 * to Solrivia sizes; any other id is left to the base class.
 */
package com.velvovik.adapters

import android.app.Activity
import com.solrivia.ads.adapter.applovin.SolriviaMediationAdapter
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.ForegroundActivityTracker
import com.solrivia.mobile.InitFailure
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.InitResult
import com.solrivia.mobile.InitSuccess
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.PrivacyParams
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.bannerads.BannerView
import com.solrivia.mobile.interstitialads.InterstitialAd
import com.solrivia.mobile.interstitialads.InterstitialAdActivity
import com.solrivia.mobile.rewardedads.RewardedAd
import com.velvovik.adapters.solrivia.SolriviaAdLoader
import com.velvovik.adapters.solrivia.SolriviaBannerLoader
import com.velvovik.adapters.solrivia.SolriviaBidLoader
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationRtbAdapter
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

class SolriviaAdapter : MediationRtbAdapter() {

    override fun supportBidding(): Int = 9255

    override fun getAdapterVersion(): String = "3.0.0.0"

    override fun getMinSDKVersion(): String = "3.0.0"

    override fun getSDKVersion(): String = SolriviaMobile.VERSION

    override fun isInitialized(): Boolean = SolriviaMobile.isInitialized()

    override fun initAds(request: MediationInitAdRequest) {
        // With no app id, the method returns before any SDK call is made.
        request.requireAppID() ?: return

        // Only an explicit true blocks init. A null or false value lets init continue.
        if (request.privacy.isAppliesCOPPA() == true) {
            request.onFailure(
                AdError(2, "Solrivia does not support child-directed traffic")
            )
            return
        }

        // The activity is recorded as resumed only when the context service has one. Otherwise
        // initialization goes ahead without it.
        request.contextService.getActivityOrNull()?.let { activity: Activity ->
            ForegroundActivityTracker.onActivityResumed(activity)
        }

        // The SDK reports through a callback, which forwards the result to onInitResult along with
        // the original request.
        SolriviaMobile.initialize(request.context, createInitParams(request)) { result: InitResult ->
            onInitResult(request, result)
        }
    }

    /**
     * The app id is used as the SDK key, together with the privacy params built from the same
     * request.
     */
    private fun createInitParams(request: MediationInitAdRequest): InitParams = InitParams(
        key = request.appID,
        privacyParams = createPrivacyParams(request.privacy),
    )

    private fun createPrivacyParams(privacy: MediationUserPrivacy): PrivacyParams = PrivacyParams(
        gdprApplies = privacy.isAppliesGDPR(),
        usPrivacy = privacy.getUSPrivacyString(),
        iabConsentString = privacy.getConsentString(),
    )

    /**
     * Pushes freshly built privacy params into the running SDK.
     */
    override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
        SolriviaMobile.setPrivacyParams(createPrivacyParams(privacy))
    }

    /**
     * sourceId is not used. The params are rebuilt from the stored init request, so they reflect
     * its privacy state at that moment.
     */
    override fun migrateToMediation(sourceId: Int) {
        // Hand the current init params over to the AppLovin mediation adapter.
        SolriviaMediationAdapter.setInitParams(createInitParams(getInitRequest()))
    }

    /**
     * Each InitResult subtype maps to exactly one request outcome. On failure, its error is
     * wrapped in AdError.
     */
    private fun onInitResult(request: MediationInitAdRequest, result: InitResult) {
        when (result) {
            is InitSuccess -> request.onSuccess()
            is InitFailure -> request.onFailure(AdError(result.error))
        }
    }

    /**
     * Bids create the ad object themselves and return a SolriviaBidLoader that receives the bid
     * callback.
     */
    override fun fetchAdBid(request: MediationAdBidRequest): MediationAdLoader {
        if (request.format.isAdView()) {
            val adSizeId: Int = request.forBannerAd().adSizeId
            // For example, id 2 gives BANNER_300x250, while id 3 leaves the whole method through
            // the base-class fetchAdBid.
            val adSize: AdSize = when (adSizeId) {
                0 -> AdSize.BANNER_320x50
                1 -> AdSize.BANNER_728x90
                2 -> AdSize.BANNER_300x250
                else -> return super.fetchAdBid(request)
            }

            val view = BannerView(request.context)
            // A banner bid fills only bannerAd, and fullscreen bids fill only fullscreenAd.
            val bidLoader = SolriviaBidLoader(
                request = request,
                bannerAd = view,
                fullscreenAd = null,
            )
            view.bid(
                adSize = adSize,
                loadParams = createLoadParams(request),
                callback = bidLoader,
            )
            return bidLoader
        }

        return when (request.format.value) {
            AdFormat.INTERSTITIAL.value -> {
                val ad = InterstitialAd(request.context)
                val bidLoader = SolriviaBidLoader(
                    request = request,
                    bannerAd = null,
                    fullscreenAd = ad,
                )
                ad.bid(loadParams = createLoadParams(request), callback = bidLoader)
                bidLoader
            }

            AdFormat.REWARDED.value -> {
                // RewardedAd shares the bid flow with InterstitialAd; only the ad class differs.
                val ad = RewardedAd(request.context)
                val bidLoader = SolriviaBidLoader(
                    request = request,
                    bannerAd = null,
                    fullscreenAd = ad,
                )
                ad.bid(loadParams = createLoadParams(request), callback = bidLoader)
                bidLoader
            }

            else -> super.fetchAdBid(request)
        }
    }

    /**
     * Turns empty values into null: a floor of 0.0 becomes null while 0.5 is kept, testMode false
     * becomes null, and an age of 0 becomes null.
     */
    internal fun createLoadParams(request: MediationAdUnitRequest): LoadParams {
        return LoadParams(
            bidFloor = request.floor.takeIf { it > 0.0 },
            placementName = request.unitId,
            testMode = request.isTestRequest.takeIf { it },
            userId = request.targeting.userId,
            age = CAS.targetingOptions.age.takeIf { it > 0 },
        )
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader {
        val adSizeId: Int = request.forBannerAd().adSizeId
        // Uses the same id-to-size mapping as fetchAdBid, and unsupported ids go to the base-class
        // loadAd.
        val adSize: AdSize = when (adSizeId) {
            0 -> AdSize.BANNER_320x50
            1 -> AdSize.BANNER_728x90
            2 -> AdSize.BANNER_300x250
            else -> return super.loadAd(request)
        }

        val view = BannerView(request.context)
        val bannerLoader = SolriviaBannerLoader(
            bannerAd = view,
            request = request,
        )
        // The loader is passed in as the callback, so it gets the load result after this method
        // has returned it.
        view.load(
            adSize = adSize,
            loadParams = createLoadParams(request),
            callback = bannerLoader,
        )
        return bannerLoader
    }

    /**
     * Fullscreen loads pair the ad with a SolriviaAdLoader that is both the returned loader and
     * the load callback.
     */
    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader {
        val ad = InterstitialAd(request.context)
        val adLoader = SolriviaAdLoader(ad, request)
        ad.load(loadParams = createLoadParams(request), callback = adLoader)
        return adLoader
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader {
        val ad = RewardedAd(request.context)
        val adLoader = SolriviaAdLoader(ad, request)
        ad.load(loadParams = createLoadParams(request), callback = adLoader)
        return adLoader
    }

    /**
     * Gives the activity class that shows Solrivia fullscreen ads.
     */
    override fun getActivityClass(): Class<*> = InterstitialAdActivity::class.java
}
