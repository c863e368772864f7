/*
 * Tests SolriviaAdapter end to end under Robolectric, using a fresh fake network per test and
 * PageShadow to capture creative WebView pages. Each test initializes through initAds or
 * initialized, then drives bids, loads, shows, taps and closes. It checks the event strings each
 * HostAdRequest collects and the bodies the network receives. awaitEvent advances the main looper
 * clock while polling, and tap and showAndClose reproduce the host's and user's steps in the order
 * the adapter expects. tearDown destroys the SDK and resets CAS global targeting, because both
 * outlive a single test.
 */
package com.velvovik.adapters

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.cleversolutions.ads.android.CAS
import com.solrivia.ads.adapter.applovin.SolriviaMediationAdapter
import com.solrivia.mobile.ForegroundActivityTracker
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.PrivacyParams
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.freshNetwork
import com.solrivia.mobile.interstitialads.PageShadow
import com.solrivia.mobile.interstitialads.endActivity
import com.solrivia.mobile.interstitialads.finishPage
import com.solrivia.mobile.interstitialads.showActivity
import com.solrivia.mobile.interstitialads.tapLink
import com.solrivia.mobile.waitUntil
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.HostAdRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class SolriviaAdapterTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val adapter = SolriviaAdapter()
    /**
     * All four privacy fields are unset.
     */
    private val noPrivacy = MediationUserPrivacy(null, null, null, null)

    @Before
    fun clearPages() = PageShadow.pages.clear()

    @After
    fun tearDown() {
        SolriviaMobile.onDestroy()
        // CAS targeting options are global, and neutralTargetingValuesBecomeNullInTheLoadParams
        // sets them, so they are reset to the neutral age 0 and no user id.
        CAS.targetingOptions.age = 0
        CAS.targetingOptions.userId = null
    }

    /**
     * Returns without waiting, so tests can check state that is set before asynchronous init
     * completes.
     */
    private fun initAds(appId: String? = "app-key", privacy: MediationUserPrivacy = noPrivacy, activity: Activity? = null) =
        MediationInitAdRequest(adapter, app, activity, appId, privacy).also { adapter.initAds(it) }

    private fun initialized(privacy: MediationUserPrivacy = noPrivacy): MediationInitAdRequest =
        initAds(privacy = privacy).also { request -> waitUntil { request.events.isNotEmpty() } }

    /**
     * Every request uses unit "unit-1", with a floor of 0.0 and size id 0 unless given.
     */
    private fun request(format: AdFormat, sizeId: Int = 0, floor: Double = 0.0) =
        HostAdRequest(app, format, "unit-1", floor, false, sizeId)

    /** Waits for [event], letting the main looper's clock run (impressions need time on screen). */
    private fun HostAdRequest.awaitEvent(event: String) = waitUntil {
        // Each poll advances the main looper by 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        events.any { it.startsWith(event) }
    }

    /** The user taps the ad: the request hears of it and the landing page opens. */
    private fun tap(page: WebView, request: HostAdRequest) {
        tapLink(page, "https://advertiser.example/landing")
        request.awaitEvent("clicked")
        // Taking the ACTION_VIEW intent off the queue keeps later peeks aimed at the next started
        // activity.
        waitUntil { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        shadowOf(app).nextStartedActivity
    }

    /** Shows the fullscreen ad of [loader] (creative page [page]) as the host does; the user closes it. */
    private fun showAndClose(loader: MediationAdLoader, request: HostAdRequest, page: Int, tap: Boolean = false) {
        // The page index counts pages created in this test, because clearPages runs before each
        // one.
        val creative = finishPage(page)
        request.awaitEvent("loaded")
        loader.showAd(Robolectric.buildActivity(Activity::class.java).get())
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        // The host must launch exactly the activity class the adapter advertises.
        assertEquals(adapter.getActivityClass().name, shadowOf(app).peekNextStartedActivity().component?.className)
        val activity = showActivity(app)
        request.awaitEvent("shown")
        if (tap) tap(creative, request)
        // The activity is finished before it is ended so the adapter can report "closed".
        activity.get().finish()
        endActivity(activity)
        request.awaitEvent("closed")
    }

    @Test
    fun initAdsNeedsAnAppIdRefusesChildrenAndHandsOnTheActivity() {
        freshNetwork()
        // A missing app id fails with code 3.
        assertEquals(listOf("failure AdError(3, App ID is missing)"), initAds(appId = null).events)
        // The second privacy field set to true marks child-directed traffic, which is refused with
        // code 2 and leaves the adapter uninitialized.
        val child = initAds(privacy = MediationUserPrivacy(null, true, null, null))
        assertEquals(listOf("failure AdError(2, Solrivia does not support child-directed traffic)"), child.events)
        assertFalse(adapter.isInitialized())

        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        val request = initAds(privacy = MediationUserPrivacy(null, false, null, null), activity = activity)
        // The activity is handed to ForegroundActivityTracker at once, before waiting for init to
        // report.
        assertSame(activity, ForegroundActivityTracker.current())
        waitUntil { request.events.isNotEmpty() }
        assertEquals(listOf("success"), request.events)
        assertTrue(adapter.isInitialized())
    }

    @Test
    fun initAdsReportsTheSdkFailure() {
        val network = freshNetwork()
        // The network serves newer bundle info with a bundle that throws, and the cache holds an
        // older copy whose "loaded" flag is false. Init must then fail with code 0.
        network.bundleInfo = """{"version":"9.0.0"}"""
        network.bundle = "throw new Error('broken bundle');"
        val cache = File(app.cacheDir, "solrivia-bundle").apply { mkdirs() }
        File(cache, "info.json").writeText("""{"version":"1.0.0"}""")
        val seed = app.assets.open("bundle.js").bufferedReader().readText()
        File(cache, "bundle.js").writeText(seed.replace("loaded: true", "loaded: false"))
        assertEquals(listOf("failure AdError(0, js bundle not loaded)"), initialized().events)
        // The broken cached bundle is removed so later tests load normally.
        cache.deleteRecursively()
    }

    @Test
    fun privacyReachesTheSdkAndMigrationHandsTheInitParamsToAppLovin() {
        val network = freshNetwork()
        initialized(MediationUserPrivacy(false, null, "1YYN", null))
        // migrateToMediation stores the InitParams in SolriviaMediationAdapter's static initParams
        // field, which is read here by reflection.
        adapter.migrateToMediation(1)
        val field = SolriviaMediationAdapter::class.java.getDeclaredField("initParams").apply { isAccessible = true }
        assertEquals(InitParams("app-key", PrivacyParams(false, "1YYN", null)), field.get(null))

        // Privacy changed after init must reach the next bid request, with us_privacy, gdpr set to
        // 1 and the consent string.
        adapter.onUserPrivacyChanged(MediationUserPrivacy(true, true, "1YNN", "CONSENT"))
        adapter.loadAd(request(AdFormat.INTERSTITIAL) as MediationInterstitialAdRequest)
        waitUntil { network.bidRequests.isNotEmpty() }
        val body = network.bidRequests.last()
        assertTrue(body, body.contains("\"us_privacy\":\"1YNN\"") && body.contains("\"gdpr\":1"))
        assertTrue(body, body.contains("\"consent\":\"CONSENT\""))
    }

    @Test
    fun bannerSizesMapAlikeForBidsAndLoadsAndTheRestGoesToTheBaseClass() {
        val network = freshNetwork()
        initialized()
        // Size ids 0, 1 and 2 must map to 320x50, 728x90 and 300x250 in both bid and load
        // requests.
        for ((sizeId, size) in listOf(0 to "\"w\":320,\"h\":50", 1 to "\"w\":728,\"h\":90", 2 to "\"w\":300,\"h\":250")) {
            val bid = request(AdFormat.BANNER, sizeId)
            adapter.fetchAdBid(bid)
            bid.awaitEvent("bid")
            assertTrue(network.bidRequests.last(), network.bidRequests.last().contains(size))
            val load = request(AdFormat.BANNER, sizeId)
            adapter.loadAd(load as MediationBannerAdRequest)
            // Each iteration adds two bid requests, one from fetchAdBid and one from loadAd, so
            // after size id 1 there are 4.
            waitUntil { network.bidRequests.size == 2 * sizeId + 2 }
            assertTrue(network.bidRequests.last(), network.bidRequests.last().contains(size))
        }
        val unsupported = listOf(request(AdFormat.BANNER, 3), request(AdFormat.BANNER, 3), request(AdFormat.NATIVE))
        adapter.fetchAdBid(unsupported[0])
        adapter.loadAd(unsupported[1] as MediationBannerAdRequest)
        adapter.fetchAdBid(unsupported[2])
        // Unsupported size 3 and NATIVE fail at once with code 1; single() is read without
        // waiting.
        assertTrue(unsupported.all { it.events.single().startsWith("failed AdError(1, SolriviaAdapter does not support") })
        // The unsupported requests add no bid requests, so the count stays at 3 sizes times 2.
        assertEquals(6, network.bidRequests.size)
    }

    @Test
    fun aWonBidLoadsAndShowsAndALostBidReachesTheSdk() {
        val network = freshNetwork()
        initialized()
        val won = request(AdFormat.INTERSTITIAL)
        val winner = adapter.fetchAdBid(won)
        won.awaitEvent("bid")
        winner.onBidWin()
        showAndClose(winner, won, 0)
        // drop(1) skips the leading "bid <price>" event.
        assertEquals(listOf("loaded", "shown", "closed"), won.events.drop(1))

        val lost = request(AdFormat.REWARDED)
        val loser = adapter.fetchAdBid(lost)
        lost.awaitEvent("bid")
        // The bid event reads "bid <price>", for example "bid 0.8" gives 0.8.
        val price = lost.events.single().removePrefix("bid ").toDouble()
        assertTrue(price > 0)
        loser.onBidLoss("other", 2.5)
        loser.destroy()
        // The loss is reported to the network with the winning bidder and its price, as
        // "other:2.5".
        waitUntil { network.events.any { it.contains("bid-loss") && it.contains("other:2.5") } }
    }

    @Test
    fun loadAdLoadsAndShowsEachFormatAndReportsTheSdkError() {
        freshNetwork()
        initialized()
        val banner = request(AdFormat.BANNER)
        val loader = adapter.loadAd(banner as MediationBannerAdRequest)
        val host = Robolectric.buildActivity(Activity::class.java).setup()
        host.get().setContentView(loader.view)
        // The banner is attached to a focused window so it can count as shown.
        host.windowFocusChanged(true)
        val page = finishPage(0)
        banner.awaitEvent("shown")
        tap(page, banner)
        assertEquals(listOf("loaded", "shown", "clicked"), banner.events)

        val interstitial = request(AdFormat.INTERSTITIAL)
        showAndClose(adapter.loadAd(interstitial as MediationInterstitialAdRequest), interstitial, 1, tap = true)
        assertEquals(listOf("loaded", "shown", "clicked", "closed"), interstitial.events)

        val rewarded = request(AdFormat.REWARDED)
        showAndClose(adapter.loadAd(rewarded as MediationRewardedAdRequest), rewarded, 2)
        assertEquals(listOf("loaded", "shown", "rewarded", "closed"), rewarded.events)

        // A floor of 1000.0 leaves no fill, reported as a code 0 failure with the SDK's message.
        val noFill = request(AdFormat.INTERSTITIAL, floor = 1000.0)
        adapter.loadAd(noFill as MediationInterstitialAdRequest)
        noFill.awaitEvent("failed")
        assertTrue(noFill.events.single(), noFill.events.single().startsWith("failed AdError(0, "))
    }

    @Test
    fun neutralTargetingValuesBecomeNullInTheLoadParams() {
        val neutral = HostAdRequest(app, AdFormat.INTERSTITIAL, "unit-1", 0.0, false, 0)
        // Floor 0.0, false, age 0 and no user id all become absent values, leaving only the
        // placement name.
        assertEquals(LoadParams(placementName = "unit-1"), adapter.createLoadParams(neutral))
        CAS.targetingOptions.age = 30
        CAS.targetingOptions.userId = "user-9"
        val set = HostAdRequest(app, AdFormat.INTERSTITIAL, "unit-1", 1.25, true, 0)
        // Set values pass through: floor 1.25, true, user "user-9" and age 30.
        assertEquals(LoadParams(1.25, "unit-1", true, userId = "user-9", age = 30), adapter.createLoadParams(set))
    }
}
