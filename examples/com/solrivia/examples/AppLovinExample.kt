/*
 * Drives SolriviaMediationAdapter through the calls AppLovin MAX makes, in one Robolectric test:
 * set the init params, initialize, load and show a banner, an interstitial and a rewarded ad, then
 * destroy and load again. Every listener callback goes through log, which prints it and appends it
 * to calls. waitFor polls calls for a prefix, so each step blocks until the callback it expects
 * has arrived before the next call is made. One listener object serves all three formats and keeps
 * the loaded banner view so it can be put on screen. The imported helpers act as the device: they
 * finish page loads, pass time, launch the ad activity and tap links.
 */
package com.solrivia.examples

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.solrivia.ads.adapter.applovin.SolriviaMediationAdapter
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.ads.SolriviaJsInterface
import com.solrivia.mobile.freshNetwork
import com.solrivia.mobile.interstitialads.PageShadow
import com.solrivia.mobile.interstitialads.endActivity
import com.solrivia.mobile.interstitialads.finishPage
import com.solrivia.mobile.interstitialads.passTime
import com.solrivia.mobile.interstitialads.showActivity
import com.solrivia.mobile.interstitialads.tapLink
import com.solrivia.mobile.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Does AppLovin MAX's part on the stand-in network: creates the Solrivia adapter, initializes it,
 * then loads and shows a banner, an interstitial and a rewarded ad, printing each listener call.
 * Robolectric stands in for the device (finishing page loads, launching the ad activity).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class AppLovinExample {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A copy-on-write list lets log append while waitFor's any iterates it without a
     * ConcurrentModificationException. Entries are never removed, so a wait for a prefix that was
     * already logged returns at once.
     */
    private val calls = CopyOnWriteArrayList<String>()

    private fun log(call: String) {
        println("  $call")
        calls += call
    }

    /**
     * The same instance is passed to every load and show, whatever the format. bannerView holds
     * the last view given to onAdViewAdLoaded, and the test later sets it as an activity's
     * content.
     */
    private val listener = object : MaxAdViewAdapterListener, MaxInterstitialAdapterListener, MaxRewardedAdapterListener {
        var bannerView: View? = null
        override fun onAdViewAdLoaded(adView: View, extraInfo: Bundle?) { bannerView = adView; log("onAdViewAdLoaded ${extras(extraInfo)}") }
        override fun onAdViewAdLoadFailed(error: MaxAdapterError) = log("onAdViewAdLoadFailed $error")
        override fun onAdViewAdDisplayed() = log("onAdViewAdDisplayed")
        override fun onAdViewAdDisplayFailed(error: MaxAdapterError) = log("onAdViewAdDisplayFailed $error")
        override fun onAdViewAdClicked() = log("onAdViewAdClicked")
        override fun onAdViewAdHidden() = log("onAdViewAdHidden")
        override fun onInterstitialAdLoaded(extraInfo: Bundle?) = log("onInterstitialAdLoaded ${extras(extraInfo)}")
        override fun onInterstitialAdLoadFailed(error: MaxAdapterError) = log("onInterstitialAdLoadFailed $error")
        override fun onInterstitialAdDisplayed() = log("onInterstitialAdDisplayed")
        override fun onInterstitialAdDisplayFailed(error: MaxAdapterError) = log("onInterstitialAdDisplayFailed $error")
        override fun onInterstitialAdClicked() = log("onInterstitialAdClicked")
        override fun onInterstitialAdHidden() = log("onInterstitialAdHidden")
        override fun onRewardedAdLoaded(extraInfo: Bundle?) = log("onRewardedAdLoaded ${extras(extraInfo)}")
        override fun onRewardedAdLoadFailed(error: MaxAdapterError) = log("onRewardedAdLoadFailed $error")
        override fun onRewardedAdDisplayed() = log("onRewardedAdDisplayed")
        override fun onRewardedAdDisplayFailed(error: MaxAdapterError) = log("onRewardedAdDisplayFailed $error")
        override fun onRewardedAdClicked() = log("onRewardedAdClicked")
        override fun onRewardedAdHidden() = log("onRewardedAdHidden")
        override fun onUserRewarded(reward: MaxReward) = log("onUserRewarded amount=${reward.getAmount()} label='${reward.getLabel()}'")
    }

    /**
     * Renders the bundle as {k1=v1, k2=v2} with keys sorted, so the printed line does not depend
     * on bundle order. Values are read with getString. A null bundle yields null, which the string
     * template prints as "null".
     */
    private fun extras(bundle: Bundle?) = bundle?.keySet()?.sorted()?.joinToString(prefix = "{", postfix = "}") { "$it=${bundle.getString(it)}" }

    /**
     * Only the placement id varies between requests. Consent true, do-not-sell false and testing
     * true are the same for every call.
     */
    private fun placement(id: String) = object : MaxAdapterResponseParameters {
        override fun getThirdPartyAdPlacementId() = id
        override fun hasUserConsent() = true
        override fun isDoNotSell() = false
        override fun isTesting() = true
    }

    /**
     * Matching is by prefix, so a shorter name such as "onAdViewAd" is satisfied by any banner
     * callback, success or failure.
     */
    private fun waitFor(call: String) = waitUntil { calls.any { it.startsWith(call) } }

    /** The device's part of a show: the ad activity starts, the user taps the ad, then closes it. */
    private fun showAndClose(format: String) {
        passTime(500)
        val activity = showActivity(app)
        passTime(1_500)
        // format is the middle of the callback names, "Interstitial" or "Rewarded", so this builds
        // names such as onRewardedAdDisplayed.
        waitFor("on${format}AdDisplayed")
        // The tap goes to the most recently recorded page, the creative of the load this show
        // displays, and the wait then expects the click callback.
        tapLink(PageShadow.pages.last(), "https://advertiser.example/landing")
        waitFor("on${format}AdClicked")
        println("MAX: the user closes the ad")
        // The activity is finished and then ended. The hidden callback is awaited by the caller
        // only after this, so it cannot be expected earlier.
        activity.get().finish()
        endActivity(activity)
    }

    @Test
    fun maxRunsEachFormat() {
        // network is kept only to print how many bid requests it received, at the end.
        val network = freshNetwork()
        // Clearing the recorded pages keeps the finishPage indices below in step with this test's
        // loads: banner 0, interstitial 1, rewarded 2. A load added or moved ahead of them shifts
        // those indices.
        PageShadow.pages.clear()
        println("MAX: setInitParams(key=' example-app-key ')")
        // The key keeps its leading and trailing spaces, as the line above prints. setInitParams
        // is set on the class before any adapter instance exists.
        SolriviaMediationAdapter.setInitParams(InitParams(" example-app-key "))
        val adapter = SolriviaMediationAdapter(AppLovinSdk(app))
        println("MAX: adapter ${adapter.getAdapterVersion()} over SDK ${adapter.getSdkVersion()}; initialize")
        // The initialization parameters rely only on the interface's defaults, and no activity is
        // passed. The completion lambda logs status and message, and waitFor blocks until it has
        // run.
        adapter.initialize(object : MaxAdapterInitializationParameters {}, null) { status, message -> log("onCompletion $status '$message'") }
        waitFor("onCompletion")

        println("MAX: loadAdViewAd(BANNER, placement 'footer')")
        adapter.loadAdViewAd(placement("footer"), MaxAdFormat.BANNER, null, listener)
        val bannerPage = finishPage(0)
        // The short prefix accepts any banner callback, so a load failure also ends this wait; the
        // printed log shows which one came.
        waitFor("onAdViewAd")
        println("MAX: puts the banner on screen")
        // The banner view becomes the content of a fresh activity whose window gains focus. The
        // controller is kept so the activity can be torn down at the end.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().apply { get().setContentView(listener.bannerView) }.windowFocusChanged(true)
        passTime(2_000)
        waitFor("onAdViewAdDisplayed")
        tapLink(bannerPage, "https://advertiser.example/landing")
        waitFor("onAdViewAdClicked")
        println("MAX: the creative closes itself")
        (shadowOf(bannerPage).getJavascriptInterface("SolriviaJsInterface") as SolriviaJsInterface).close()
        waitFor("onAdViewAdHidden")

        println("MAX: showInterstitialAd before any load")
        // A show with no interstitial loaded is expected to end in onInterstitialAdDisplayFailed,
        // not a crash or silence.
        adapter.showInterstitialAd(placement("level-start"), null, listener)
        waitFor("onInterstitialAdDisplayFailed")
        println("MAX: loadInterstitialAd(placement 'level-start')")
        adapter.loadInterstitialAd(placement("level-start"), null, listener)
        finishPage(1)
        waitFor("onInterstitialAdLoaded")
        println("MAX: showInterstitialAd")
        adapter.showInterstitialAd(placement("level-start"), null, listener)
        showAndClose("Interstitial")
        waitFor("onInterstitialAdHidden")

        println("MAX: loadRewardedAd(placement 'level-end')")
        adapter.loadRewardedAd(placement("level-end"), null, listener)
        finishPage(2)
        waitFor("onRewardedAdLoaded")
        println("MAX: showRewardedAd")
        adapter.showRewardedAd(placement("level-end"), null, listener)
        showAndClose("Rewarded")
        waitFor("onRewardedAdHidden")

        println("MAX: onDestroy, then loadInterstitialAd again")
        // After onDestroy, a new interstitial load is expected to report
        // onInterstitialAdLoadFailed.
        adapter.onDestroy()
        adapter.loadInterstitialAd(placement("level-start"), null, listener)
        waitFor("onInterstitialAdLoadFailed")
        println("bid requests sent to the stand-in exchange: ${network.bidRequests.size}")
        // The banner's host activity is torn down before SolriviaMobile.onDestroy, the last call.
        screen.pause().stop().destroy()
        SolriviaMobile.onDestroy()
    }
}
