/*
 * Runs two adapters through the velvovik mediation API in one Robolectric test: SolriviaAdapter,
 * then BlueSeaAdapter over DalmeriaSDK. Each adapter is initialized, asked for a banner, a bid and
 * a rewarded ad, and then given one request it cannot serve. Each HostAdRequest collects what the
 * adapter reports as event strings. await polls those strings for a prefix while passing device
 * time, and showAndClose and showDalmeria act as the device when an ad is shown. For the Dalmeria
 * half, the SDK endpoint is pointed at a DalmeriaAdServer created in the test, and the test itself
 * posts the collected token to the server's /bid.
 */
package com.velvovik.examples

import android.app.Activity
import com.velvovik.adapters.BlueSeaAdapter
import com.velvovik.adapters.SolriviaAdapter
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.freshNetwork
import com.solrivia.mobile.interstitialads.PageShadow
import com.solrivia.mobile.interstitialads.endActivity
import com.solrivia.mobile.interstitialads.finishPage
import com.solrivia.mobile.interstitialads.passTime
import com.solrivia.mobile.interstitialads.showActivity
import com.solrivia.mobile.interstitialads.tapLink
import com.solrivia.mobile.waitUntil
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.HostAdRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Does CAS's part on the stand-in network: creates the adapter, initializes it, asks it for a bid
 * and for ads, shows them and prints what the adapter reported to each request. Robolectric stands
 * in for the device (finishing page loads, launching the ad activity).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class CasExample {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built and set up once per test instance. It is the activity for init requests, the banner's
     * parent, and the launcher for every showAd.
     */
    private val hostActivity = Robolectric.buildActivity(Activity::class.java).setup()

    /** Waits until [request] has reported [event], letting device time pass. */
    private fun HostAdRequest.await(event: String) = waitUntil {
        // Each poll passes 50 ms of device time before checking, so waiting also moves the clock
        // on. An empty prefix matches any event, so await("") returns once the request has
        // reported anything.
        passTime(50)
        events.any { it.startsWith(event) }
    }

    /** The device's part of a show: the ad activity starts and is on screen; the user closes it. */
    private fun showAndClose(loader: MediationAdLoader, request: HostAdRequest) {
        loader.showAd(hostActivity.get())
        val activity = showActivity(app)
        // shown is awaited only after the ad activity has started. closed is awaited only after
        // that activity has been finished and ended.
        request.await("shown")
        println("CAS: the user closes the ad")
        activity.get().finish()
        endActivity(activity)
        request.await("closed")
        println("  ${request.events}")
    }

    @Test
    fun casRunsEachAdapter() {
        freshNetwork()
        PageShadow.pages.clear()
        // The adapters run in this order and share the network and the cleared page list;
        // SolriviaMobile.onDestroy runs once, after both.
        runSolrivia()
        runBlueSea()
        SolriviaMobile.onDestroy()
    }

    private fun runSolrivia() {
        val adapter = SolriviaAdapter()
        println("CAS: SolriviaAdapter ${adapter.getAdapterVersion()} over SDK ${adapter.getSDKVersion()}, activity ${adapter.getActivityClass().simpleName}")
        val init = MediationInitAdRequest(adapter, app, hostActivity.get(), "example-app-key",
            MediationUserPrivacy(true, false, "1YNN", null))
        println("CAS: initAds(app id 'example-app-key')")
        adapter.initAds(init)
        // initAds answers asynchronously. The first event on init ends the wait, whether it
        // reports success or failure.
        waitUntil { init.events.isNotEmpty() }
        println("  ${init.events}; isInitialized=${adapter.isInitialized()}")

        println("CAS: loadAd(banner, size 0)")
        // The floor is 0.0 and the size code is 0, a size this adapter accepts. Code 3 further
        // down is one it refuses.
        val banner = HostAdRequest(app, AdFormat.BANNER, "footer", 0.0, true, 0)
        // The cast selects the loadAd overload for banner requests.
        val bannerLoader = adapter.loadAd(banner as MediationBannerAdRequest)
        val bannerPage = finishPage(0)
        banner.await("loaded")
        println("CAS: puts the banner on screen; the user taps it")
        hostActivity.get().setContentView(bannerLoader.view)
        // Focus is given after the banner view is attached, and shown is awaited only after that.
        hostActivity.windowFocusChanged(true)
        banner.await("shown")
        tapLink(bannerPage, "https://advertiser.example/landing")
        banner.await("clicked")
        // The tap starts the landing page as a new activity. Waiting on peekNextStartedActivity
        // avoids reading the queue too early, and nextStartedActivity then removes the intent, so
        // showDalmeria later reads its own AdActivity intent.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        println("  the landing page opens: ${shadowOf(app).nextStartedActivity.data}")
        println("  ${banner.events}")
        bannerLoader.destroy()

        println("CAS: fetchAdBid(interstitial, floor 0.5)")
        val bid = HostAdRequest(app, AdFormat.INTERSTITIAL, "level-start", 0.5, true, 0)
        // fetchAdBid first reports a bid. The ad is loaded only once onBidWin is called, and its
        // page is then finished as page 1.
        val bidLoader = adapter.fetchAdBid(bid)
        bid.await("bid")
        println("  ${bid.events}")
        println("CAS: the bid won the auction; the adapter loads it")
        bidLoader.onBidWin()
        finishPage(1)
        bid.await("loaded")
        showAndClose(bidLoader, bid)

        println("CAS: loadAd(rewarded)")
        val rewarded = HostAdRequest(app, AdFormat.REWARDED, "level-end", 0.0, true, 0)
        val rewardedLoader = adapter.loadAd(rewarded as MediationRewardedAdRequest)
        finishPage(2)
        rewarded.await("loaded")
        showAndClose(rewardedLoader, rewarded)

        println("CAS: fetchAdBid(banner, size 3): not one of Solrivia's sizes")
        val other = HostAdRequest(app, AdFormat.BANNER, "footer", 0.0, true, 3)
        // No wait follows, so the print shows only events reported during the call itself.
        adapter.fetchAdBid(other)
        println("  ${other.events}")
    }

    /** The Dalmeria adapter against the loopback stand-in of the Dalmeria ad server. */
    private fun runBlueSea() {
        // The server knows only this app id and these three placements. bs-none, used at the end,
        // is left out, so its load finds no fill.
        val server = standin.dalmeria.DalmeriaAdServer()
        server.apps += "example-app-id"
        server.placements += mapOf("bs-banner" to 1, "bs-inter" to 2, "bs-reward" to 3)
        // The endpoint is set before the adapter exists, so DalmeriaSDK.init posts to this
        // server's /init.
        com.dalmeria.sdk.config.SdkConfig.get().endpoint = server.url
        val adapter = BlueSeaAdapter()
        println("CAS: BlueSeaAdapter ${adapter.getAdapterVersion()} over Dalmeria SDK ${adapter.getSDKVersion()}, activity ${adapter.getActivityClass()?.simpleName}")
        val init = MediationInitAdRequest(adapter, app, hostActivity.get(), "example-app-id",
            MediationUserPrivacy(false, false, "1YNN", null))
        println("CAS: initAds(app id 'example-app-id')")
        adapter.initAds(init)
        waitUntil { init.events.isNotEmpty() }
        println("  ${init.events}; isInitialized=${adapter.isInitialized()}")

        println("CAS: loadAd(banner, size 0)")
        val banner = HostAdRequest(app, AdFormat.BANNER, "bs-banner", 0.0, true, 0)
        val bannerLoader = adapter.loadAd(banner as MediationBannerAdRequest)
        // Any first event ends the wait, load success or error; the printed events tell which one
        // it was.
        banner.await("")
        println("  ${banner.events}; view ${bannerLoader.view?.javaClass?.simpleName}")

        println("CAS: collectSignals, then the server-side auction asks the Dalmeria bidder")
        val signals = HostAdRequest(app, AdFormat.INTERSTITIAL, "bs-inter", 0.0, true, 0)
        // collectSignals is expected to report exactly one event, synchronously, as "signals
        // <token>"; single() throws if there are none or more than one.
        adapter.collectSignals(signals)
        val token = signals.events.single().removePrefix("signals ")
        println("  token ${token.take(24)}...")
        // Posts the token and placement to the server's /bid, in place of a server-side auction.
        // The JSON answer carries a price and the winning payload.
        val conn = java.net.URL("${server.url}/bid").openConnection() as java.net.HttpURLConnection
        conn.doOutput = true
        conn.outputStream.use { it.write("""{"token":"$token","placementId":"bs-inter"}""".toByteArray()) }
        val bid = org.json.JSONObject(conn.inputStream.readBytes().decodeToString())
        println("  bid at ${bid.getDouble("price")} CPM")
        println("CAS: fetchAdBid(interstitial) with the winning payload")
        // The payload goes on the same request that carried the signals, so fetchAdBid loads from
        // it.
        signals.setBidResponse(bid.getString("payload"))
        val bidLoader = adapter.fetchAdBid(signals)
        signals.await("loaded")
        // drop(1) leaves out the signals event recorded first.
        println("  ${signals.events.drop(1)}")
        showDalmeria(bidLoader, signals)

        println("CAS: loadAd(rewarded)")
        val rewarded = HostAdRequest(app, AdFormat.REWARDED, "bs-reward", 0.0, true, 0)
        val rewardedLoader = adapter.loadAd(rewarded as MediationRewardedAdRequest)
        rewarded.await("loaded")
        showDalmeria(rewardedLoader, rewarded)

        println("CAS: loadAd(interstitial) for a placement the server does not fill")
        val empty = HostAdRequest(app, AdFormat.INTERSTITIAL, "bs-none", 0.0, true, 0)
        // The fully qualified cast selects the interstitial loadAd overload.
        adapter.loadAd(empty as com.velvovik.mediation.core.MediationInterstitialAdRequest)
        empty.await("")
        println("  ${empty.events}")
        println("Dalmeria ad server received ${server.adRequests.size} ad requests and events ${server.events.map { it["type"] }}")
        server.close()
    }

    /** The device's part of a Dalmeria show: AdActivity starts; the user closes it. */
    private fun showDalmeria(loader: MediationAdLoader, request: HostAdRequest) {
        loader.showAd(hostActivity.get())
        // The AdActivity is built from the intent that showAd started. This only works because the
        // earlier landing-page intent was already taken off the queue.
        val activity = Robolectric.buildActivity(com.dalmeria.sdk.AdActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        println("CAS: the user closes the ad")
        // Finishing and then destroying runs AdActivity.onDestroy. That reports the reward for a
        // rewarded ad, then the close.
        activity.get().finish()
        activity.pause().stop().destroy()
        // The signals event is filtered out because the bid request carries it alongside its load
        // and show events.
        println("  ${request.events.filterNot { it.startsWith("signals") }}")
    }
}
