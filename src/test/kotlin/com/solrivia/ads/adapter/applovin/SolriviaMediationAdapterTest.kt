/*
 * Drives the MAX adapter for the Solrivia SDK under Robolectric against a fresh network per test.
 * It covers init params and initialize, remote flags, loading and showing interstitial, rewarded
 * and banner ads through MAX listeners, no-fill, a second load replacing the first on a placement,
 * destroy, and the privacy fields in bid requests. A Host records each listener call as a text
 * line, and tests wait on those lines. Meanwhile, helpers advance time, finish a creative's page,
 * start the shown activity or tap a link. Tear-down destroys the SDK, so each test initializes it
 * anew.
 */
package com.solrivia.ads.adapter.applovin

import android.app.Activity
import android.app.Application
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
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.PrivacyParams
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.ads.SolriviaJsInterface
import com.solrivia.mobile.freshNetwork
import com.solrivia.mobile.interstitialads.PageShadow
import com.solrivia.mobile.interstitialads.endActivity
import com.solrivia.mobile.interstitialads.finishPage
import com.solrivia.mobile.interstitialads.passTime
import com.solrivia.mobile.interstitialads.showActivity
import com.solrivia.mobile.interstitialads.tapLink
import com.solrivia.mobile.runOnSdk
import com.solrivia.mobile.waitUntil
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInNetwork

/** MAX's part: creates the adapter, initializes it, loads and shows through its listeners. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class SolriviaMediationAdapterTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var network: StandInNetwork
    private lateinit var adapter: SolriviaMediationAdapter

    /** Records each listener call as a line; [extras] and [view] keep the last loaded ones. */
    private class Host : MaxAdViewAdapterListener, MaxInterstitialAdapterListener, MaxRewardedAdapterListener {
        /**
         * A thread-safe list, so the test thread can poll lines that callbacks add from other
         * threads.
         */
        val calls = CopyOnWriteArrayList<String>()
        var extras: Bundle? = null
        var view: View? = null
        private fun loaded(extraInfo: Bundle?) { extras = extraInfo; calls += "loaded" }
        /**
         * The line reads "<what> <MAX error code> <mediated network code>", for example
         * "loadFailed 204 99001" in the no-fill test.
         */
        private fun failed(what: String, e: MaxAdapterError) { calls += "$what ${e.errorCode} ${e.mediatedNetworkErrorCode}" }
        override fun onAdViewAdLoaded(adView: View, extraInfo: Bundle?) { view = adView; loaded(extraInfo) }
        override fun onAdViewAdLoadFailed(error: MaxAdapterError) = failed("loadFailed", error)
        override fun onAdViewAdDisplayed() { calls += "displayed" }
        override fun onAdViewAdDisplayFailed(error: MaxAdapterError) = failed("displayFailed", error)
        override fun onAdViewAdClicked() { calls += "clicked" }
        override fun onAdViewAdHidden() { calls += "hidden" }
        override fun onInterstitialAdLoaded(extraInfo: Bundle?) = loaded(extraInfo)
        override fun onInterstitialAdLoadFailed(error: MaxAdapterError) = failed("loadFailed", error)
        override fun onInterstitialAdDisplayed() { calls += "displayed" }
        override fun onInterstitialAdDisplayFailed(error: MaxAdapterError) = failed("displayFailed", error)
        override fun onInterstitialAdClicked() { calls += "clicked" }
        override fun onInterstitialAdHidden() { calls += "hidden" }
        override fun onRewardedAdLoaded(extraInfo: Bundle?) = loaded(extraInfo)
        override fun onRewardedAdLoadFailed(error: MaxAdapterError) = failed("loadFailed", error)
        override fun onRewardedAdDisplayed() { calls += "displayed" }
        override fun onRewardedAdDisplayFailed(error: MaxAdapterError) = failed("displayFailed", error)
        override fun onRewardedAdClicked() { calls += "clicked" }
        override fun onRewardedAdHidden() { calls += "hidden" }
        override fun onUserRewarded(reward: MaxReward) { calls += "rewarded ${reward.getAmount()}" }
    }

    /**
     * MAX response parameters that answer only placement, consent, do-not-sell and testing. The
     * placement defaults to "home", and the consent flags to null.
     */
    private fun params(
        placement: String? = "home",
        consent: Boolean? = null,
        doNotSell: Boolean? = null,
        testing: Boolean = false,
    ) = object : MaxAdapterResponseParameters {
        override fun getThirdPartyAdPlacementId() = placement
        override fun hasUserConsent() = consent
        override fun isDoNotSell() = doNotSell
        override fun isTesting() = testing
    }

    @Before
    fun setUp() {
        // Each test gets a fresh network and an empty page list, so finishPage(0) always means
        // this test's first page.
        network = freshNetwork()
        PageShadow.pages.clear()
        // MAX sets the init params once per process; each test starts without them.
        SolriviaMediationAdapter::class.java.getDeclaredField("initParams").apply { isAccessible = true }.set(null, null)
        adapter = SolriviaMediationAdapter(AppLovinSdk(app))
    }

    /**
     * Destroying the SDK lets the next test's initialize start over. The optimistic-load test does
     * the same midway so that a changed flag is read again.
     */
    @After
    fun tearDown() = SolriviaMobile.onDestroy()

    /**
     * Sets the init params unless null, then blocks until initialize's callback answers. Returns
     * "<status> <message>", for example "INITIALIZED_SUCCESS " with an empty message.
     */
    private fun initialize(params: InitParams? = InitParams("app-key")): String {
        params?.let { SolriviaMediationAdapter.setInitParams(it) }
        var answer: String? = null
        adapter.initialize(object : MaxAdapterInitializationParameters {}, null) { status, message -> answer = "$status $message" }
        waitUntil { answer != null }
        return answer!!
    }

    /** The device's part of a show: the activity the SDK asked for starts and stays on screen. */
    private fun shownActivity() = passTime(500).let { showActivity(app) }.also { passTime(1_500) }

    private fun loadInterstitial(host: Host, params: MaxAdapterResponseParameters = params()) =
        adapter.loadInterstitialAd(params, null, host)

    @Test
    fun setInitParamsTrimsTheKeyAndRefusesABlankOne() {
        // A key that is blank after trimming is refused at once. A padded key is accepted and
        // trimmed, as the appKey in the first bid request shows.
        assertThrows(IllegalArgumentException::class.java) { SolriviaMediationAdapter.setInitParams(InitParams("  ")) }
        assertEquals("INITIALIZED_SUCCESS ", initialize(InitParams("  key-1 ")))
        loadInterstitial(Host())
        waitUntil { network.bidRequests.isNotEmpty() }
        assertTrue(network.bidRequests[0], network.bidRequests[0].contains("\"appKey\":\"key-1\""))
    }

    @Test
    fun initializeFailsWithoutParamsAndWithTheSdksError() {
        val missing = initialize(null)
        // Without init params, initialize fails before any network work with a message that starts
        // "InitParams are missing".
        assertTrue(missing, missing.startsWith("INITIALIZED_FAILURE InitParams are missing"))
        // A newer bundle on the CDN that throws, and a cached bundle that reports it did not load.
        network.bundleInfo = """{"version":"9.0.0"}"""
        network.bundle = "throw new Error('broken bundle');"
        val cache = File(app.cacheDir, "solrivia-bundle").apply { mkdirs() }
        File(cache, "info.json").writeText("""{"version":"1.0.0"}""")
        File(cache, "bundle.js").writeText(app.assets.open("bundle.js").reader().readText().replace("loaded: true", "loaded: false"))
        // With the newer bundle throwing and the cached one reporting it did not load, initialize
        // fails with "js bundle not loaded". The cache directory is then removed so later tests do
        // not pick it up.
        assertEquals("INITIALIZED_FAILURE js bundle not loaded", initialize())
        cache.deleteRecursively()
    }

    @Test
    fun initializeReportsSuccessAfterTheFlagsAndTheAlcsFlagActivatesItsLogger() {
        // Flag values are read loosely: " On " and "YES" both enable their flags.
        network.flags[SolriviaMediationAdapter.FLAG_APPLOVIN_OPTIMISTIC_LOAD] = " On "
        network.flags[SolriviaMediationAdapter.FLAG_ALCS_LOG_ENABLED] = "YES"
        assertEquals("INITIALIZED_SUCCESS ", initialize())
        // The optimistic flag was read before success was reported: the next load is optimistic.
        val host = Host()
        loadInterstitial(host)
        waitUntil { "loaded" in host.calls }
        // Taking an activity through its whole lifecycle should give the alcs logger a resumed
        // event. Because flushing is asynchronous, the JS flush is repeated until a posted event
        // names both alcs and resumed.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop().destroy()
        waitUntil {
            runOnSdk { SolriviaMobileInternal.instance!!.sharedEngine.evaluateJavaScript("adService.flushLogs()") }
            network.events.any { "\"alcs\"" in it && "resumed" in it }
        }
    }

    @Test
    fun flagParsing() {
        // Enabled for "1", "true", " On " and "YES"; disabled for null, "", "0", "off" and
        // "enabled".
        listOf("1", "true", " On ", "YES").forEach { assertTrue(it, OptimisticMediationLoad.isFlagEnabled(it)) }
        listOf(null, "", "0", "off", "enabled").forEach { assertFalse("$it", OptimisticMediationLoad.isFlagEnabled(it)) }
    }

    @Test
    fun loadedIsReportedOnceAtTheBidWhenOptimisticElseAfterTheCreative() {
        // Without the optimistic flag, nothing is reported while the creative's page is loading,
        // even after a second. loaded comes only once finishPage(0) completes it.
        initialize()
        val host = Host()
        loadInterstitial(host)
        waitUntil { PageShadow.pages.isNotEmpty() }
        passTime(1_000)
        assertEquals(listOf<String>(), host.calls)
        finishPage(0)
        waitUntil { "loaded" in host.calls }

        SolriviaMobile.onDestroy()
        // After a re-init with the flag, loaded arrives at the bid. Finishing the second page
        // later must not report loaded a second time.
        network.flags[SolriviaMediationAdapter.FLAG_APPLOVIN_OPTIMISTIC_LOAD] = "true"
        initialize()
        val optimistic = Host()
        loadInterstitial(optimistic)
        waitUntil { "loaded" in optimistic.calls }
        finishPage(1)
        passTime(1_000)
        assertEquals(listOf("loaded"), optimistic.calls)
    }

    @Test
    fun interstitialRunsFromLoadToHiddenWithTheExtras() {
        initialize()
        val host = Host()
        // A show with no loaded ad fails the display with codes -1 0.
        adapter.showInterstitialAd(params(), null, host)
        waitUntil { host.calls.isNotEmpty() }
        assertEquals(listOf("displayFailed -1 0"), host.calls)
        host.calls.clear()
        loadInterstitial(host)
        val page = finishPage(0)
        waitUntil { "loaded" in host.calls }
        // The extras carry the placement, request_id and bid_id, and creative_id joins the last
        // two as "<request>|<bid>".
        val extras = host.extras!!
        assertEquals("home", extras.getString("placement_id"))
        val (request, bid) = listOf("request_id", "bid_id").map { extras.getString(it)!! }
        assertEquals("$request|$bid", extras.getString("creative_id"))
        adapter.showInterstitialAd(params(), null, host)
        val activity = shownActivity()
        waitUntil { "displayed" in host.calls }
        tapLink(page, "https://advertiser.example/landing")
        waitUntil { "clicked" in host.calls }
        // Finishing and ending the activity is what produces hidden. The whole callback sequence
        // is then checked in order.
        activity.get().finish()
        endActivity(activity)
        waitUntil { "hidden" in host.calls }
        assertEquals(listOf("loaded", "displayed", "clicked", "hidden"), host.calls)
    }

    @Test
    fun showWhileTheLoadIsPendingFailsTheDisplay() {
        initialize()
        val host = Host()
        loadInterstitial(host)
        // Showing while the creative is still loading fails the display with -3 and network code
        // 99002.
        adapter.showInterstitialAd(params(), null, host)
        waitUntil { host.calls.any { it.startsWith("displayFailed") } }
        assertTrue(host.calls.toString(), "displayFailed -3 99002" in host.calls)
    }

    @Test
    fun rewardedRunsFromLoadToRewardAndHidden() {
        initialize()
        val host = Host()
        adapter.loadRewardedAd(params("level-end"), null, host)
        finishPage(0)
        waitUntil { "loaded" in host.calls }
        assertEquals("level-end", host.extras!!.getString("placement_id"))
        adapter.showRewardedAd(params("level-end"), null, host)
        val activity = shownActivity()
        waitUntil { "displayed" in host.calls }
        activity.get().finish()
        endActivity(activity)
        waitUntil { "hidden" in host.calls }
        // The reward, with amount 0, is reported between displayed and hidden.
        assertEquals(listOf("loaded", "displayed", "rewarded 0", "hidden"), host.calls)
    }

    @Test
    fun bannerLoadsAtItsFormatSizeAndIsDisplayedClickedAndHidden() {
        initialize()
        val host = Host()
        // An MREC load must ask for 300x250 and name its format MREC in the bid request.
        adapter.loadAdViewAd(params("footer"), MaxAdFormat.MREC, null, host)
        val page = finishPage(0)
        waitUntil { "loaded" in host.calls }
        val request = network.bidRequests[0]
        assertTrue(request, request.contains("\"w\":300,\"h\":250") && request.contains("\"mediationAdFormat\":\"MREC\""))
        // The banner view is placed in a focused activity window and two seconds pass before
        // displayed is expected.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().apply { get().setContentView(host.view) }.windowFocusChanged(true)
        passTime(2_000)
        waitUntil { "displayed" in host.calls }
        tapLink(page, "https://advertiser.example/landing")
        waitUntil { "clicked" in host.calls }
        // The creative closes itself.
        (shadowOf(page).getJavascriptInterface("SolriviaJsInterface") as SolriviaJsInterface).close()
        waitUntil { "hidden" in host.calls }
        assertEquals(listOf("loaded", "displayed", "clicked", "hidden"), host.calls)
        screen.pause().stop().destroy()
    }

    @Test
    fun noFillIsReportedForEachFormat() {
        initialize()
        // A negative price from the network makes every bid a no-fill, so each of the three
        // formats reports "loadFailed 204 99001".
        network.priceFor = { _, _ -> -1.0 }
        val host = Host()
        adapter.loadAdViewAd(params(), MaxAdFormat.BANNER, null, host)
        loadInterstitial(host)
        adapter.loadRewardedAd(params(), null, host)
        waitUntil { host.calls.size == 3 }
        assertEquals(List(3) { "loadFailed 204 99001" }, host.calls)
    }

    @Test
    fun aSecondLoadOnThePlacementReplacesTheFirst() {
        initialize()
        val first = Host()
        val second = Host()
        // Both loads use placement "home". The first fails with the no-fill line, while the second
        // goes on to loaded.
        loadInterstitial(first)
        loadInterstitial(second)
        finishPage(0)
        waitUntil { "loaded" in second.calls && first.calls.isNotEmpty() }
        assertEquals(listOf("loadFailed 204 99001"), first.calls)
        // The first load's failure left the second ad registered.
        adapter.showInterstitialAd(params(), null, second)
        shownActivity()
        waitUntil { "displayed" in second.calls }
    }

    @Test
    fun onDestroyDestroysEveryAdAndRejectsLoads() {
        initialize()
        val host = Host()
        adapter.loadAdViewAd(params(), MaxAdFormat.BANNER, null, host)
        finishPage(0)
        waitUntil { "loaded" in host.calls }
        // Kept so the test can check that destroy empties the loaded banner's view.
        val banner = host.view as android.view.ViewGroup
        val pending = Host()
        loadInterstitial(pending)
        // onDestroy fails the pending interstitial load with -2 99005 and clears the banner.
        // Afterwards every load fails the same way, and a show fails with -1 0.
        adapter.onDestroy()
        waitUntil { pending.calls.isNotEmpty() }
        assertEquals(listOf("loadFailed -2 99005"), pending.calls)
        waitUntil { banner.childCount == 0 }
        val later = Host()
        loadInterstitial(later)
        adapter.loadRewardedAd(params(), null, later)
        adapter.loadAdViewAd(params(), MaxAdFormat.BANNER, null, later)
        adapter.showInterstitialAd(params(), null, later)
        waitUntil { later.calls.size == 4 }
        assertEquals(List(3) { "loadFailed -2 99005" } + "displayFailed -1 0", later.calls)
    }

    @Test
    fun privacyIsRefreshedFromMaxOnEachLoadUnderTheInitParams() {
        // The IAB consent string comes from the init params, while consent, do-not-sell and
        // testing come from each load's MAX parameters. Consent true and do-not-sell true give
        // gdpr 0 and us_privacy 1-Y-. Testing true adds test 1.
        initialize(InitParams("app-key", PrivacyParams(iabConsentString = "TCF")))
        loadInterstitial(Host(), params(consent = true, doNotSell = true, testing = true))
        waitUntil { network.bidRequests.size == 1 }
        val first = network.bidRequests[0]
        assertTrue(first, first.contains("\"gdpr\":0,\"us_privacy\":\"1-Y-\"") && first.contains("\"consent\":\"TCF\""))
        assertTrue(first, first.contains("\"tagid\":\"home\"") && first.contains("\"test\":1"))
        // A second load with consent false and do-not-sell false must give gdpr 1 and 1-N-, while
        // the consent string stays TCF. This shows privacy is read again on each load.
        adapter.loadInterstitialAd(params("other", consent = false, doNotSell = false), null, Host())
        waitUntil { network.bidRequests.size == 2 }
        val second = network.bidRequests[1]
        assertTrue(second, second.contains("\"gdpr\":1,\"us_privacy\":\"1-N-\"") && second.contains("\"consent\":\"TCF\""))
    }
}
