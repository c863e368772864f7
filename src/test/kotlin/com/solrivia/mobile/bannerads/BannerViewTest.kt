/*
 * Drives a BannerView through load, sizing, display after a dwell, clicks, close, bid expiry,
 * reload, split bids and destroy, under Robolectric. PageShadow captures each creative WebView so
 * the tests can finish, fail or tap pages in place of a browser. Each test starts with a new
 * network, an emptied page list, an initialized SDK and a resumed, focused host Activity. The
 * banner's callbacks append to `calls`, so tests can assert exact order. Network events are read
 * only after destroy, once "ad-destroy" has arrived, so every earlier report is included.
 */
package com.solrivia.mobile.bannerads

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.solrivia.mobile.BidResult
import com.solrivia.mobile.BidTokenParams
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.SplitBidFlow
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.freshNetwork
import com.solrivia.mobile.interstitialads.PageShadow
import com.solrivia.mobile.interstitialads.closeButton
import com.solrivia.mobile.interstitialads.failPage
import com.solrivia.mobile.interstitialads.finishPage
import com.solrivia.mobile.interstitialads.passTime
import com.solrivia.mobile.interstitialads.solriviaOf
import com.solrivia.mobile.interstitialads.tapLink
import com.solrivia.mobile.runOnSdk
import com.solrivia.mobile.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import standin.StandInNetwork

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class BannerViewTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Callback names in arrival order, compared as whole lists, so an extra or reordered callback
     * fails the test; a thread-safe list because waitUntil polls it while callbacks append.
     */
    private val calls = CopyOnWriteArrayList<String>()
    /**
     * Set anew per test; tests tune its expSec and read its events after destroy.
     */
    private lateinit var network: StandInNetwork
    private lateinit var hostController: ActivityController<Activity>
    private lateinit var host: Activity
    private lateinit var banner: BannerView

    @Before
    fun setUp() {
        // Each test gets its own network, so expSec changes and logged events never carry over
        // between tests.
        network = freshNetwork()
        // The page list lives in a companion object and so outlives a test; clearing it makes
        // finishPage(0) mean this test's first creative.
        PageShadow.pages.clear()
        runOnSdk { SolriviaMobile.initialize(app, InitParams("app-key")) }
        // setup() takes the Activity through create, start and resume, and
        // windowFocusChanged(true) gives it window focus, so a banner set as its content can count
        // as on screen.
        hostController = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true)
        host = hostController.get()
        // Failures are recorded as "failed: " plus the reason, so tests can match the exact
        // message.
        banner = BannerView(host).apply {
            onLoaded = { calls += "loaded" }
            onDisplayed = { calls += "displayed" }
            onClicked = { calls += "clicked" }
            onClosed = { calls += "closed" }
            onFailed = { calls += "failed: $it" }
        }
    }

    @After
    fun tearDown() {
        // Takes the host down before the SDK, so the next setUp's initialize starts from a
        // destroyed instance.
        hostController.pause().stop().destroy()
        SolriviaMobile.onDestroy()
    }

    /**
     * Destroy releases the session, which reports "ad-destroy" last, so waiting for it means every
     * earlier report is already in `events`; the events are joined into one string so tests can
     * check names as substrings.
     */
    private fun destroyAndReadEvents(): String {
        banner.destroy()
        waitUntil { network.events.any { "ad-destroy" in it } }
        return network.events.joinToString()
    }

    /**
     * Loads with `size`, finishes creative page 0 and returns it once "loaded" has fired and the
     * display watch is running; only valid for a test's first load.
     */
    private fun loaded(size: AdSize = AdSize.BANNER_320x50): WebView {
        assertTrue(runOnSdk { banner.load(size, LoadParams()) } is BannerLoadSuccess)
        return finishPage(0).also {
            waitUntil { "loaded" in calls }
            // The engine answers in order: once a later call has its answer, the render's last
            // report (after which the display watch starts) has been answered too.
            runOnSdk { SolriviaMobile.getBidToken(BidTokenParams()) }
            // Runs main-thread tasks that are already due without moving the clock, so the display
            // watch is posted before the test starts counting dwell time.
            passTime(0)
        }
    }

    @Test
    fun loadsSizedDisplaysAfterADwellClicksAndClosesFromTheBundle() {
        host.setContentView(banner)
        val page = loaded(AdSize.BANNER_300x250)
        // The child's height is the size's 250 dp in pixels: at density 1.0 that is 250, and at
        // 2.0 it is 500.
        assertEquals((250 * host.resources.displayMetrics.density).toInt(), banner.getChildAt(0).layoutParams.height)
        // Together with the next wait, this bounds the dwell: no "displayed" after 500 ms on
        // screen, but "displayed" by 1,200 ms.
        passTime(500)
        assertEquals(listOf("loaded"), calls)
        passTime(700)
        assertEquals(listOf("loaded", "displayed"), calls)

        // A plain-http link is blocked: no activity starts and no click is reported, only an
        // "ad-navigation-blocked" event.
        tapLink(page, "http://advertiser.example/plain")
        passTime(100)
        assertNull(shadowOf(app).peekNextStartedActivity())
        // An https link opens the landing page with an ACTION_VIEW intent and reports "clicked".
        tapLink(page, "https://advertiser.example/landing")
        waitUntil { "clicked" in calls }
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        // The AdChoices control is found by its content description; single() also checks that
        // there is exactly one.
        val adChoices = ArrayList<View>().also { banner.findViewsWithText(it, "AdChoices", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        adChoices.single().performClick()
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.contains("adchoices"))

        // A close command from the creative's bridge empties the banner (childCount 0) and reports
        // "closed".
        solriviaOf(page).sendCommand("close", "{}")
        waitUntil { "closed" in calls }
        assertEquals(0, banner.childCount)
        assertEquals(listOf("loaded", "displayed", "clicked", "closed"), calls)
        val events = destroyAndReadEvents()
        // Each name is also the assertion message, so a failure names the missing event.
        listOf("ad-navigation-blocked", "scene-click", "ad-click", "ad-display", "ad-close").forEach { assertTrue(it, it in events) }
    }

    @Test
    fun aBannerFirstOnScreenAfterTheBidDeadlineIsLoggedAsExpired() {
        // With a 1 s bid deadline, 1.5 s pass before the banner goes on screen; the later 1.5 s on
        // screen would cover the dwell, yet "displayed" never fires because the bid has lapsed.
        network.expSec = 1
        loaded()
        passTime(1_500)
        host.setContentView(banner)
        passTime(1_500)
        assertEquals(listOf("loaded"), calls)
        assertTrue("display-expired" in destroyAndReadEvents())
    }

    @Test
    fun aBannerTakenOffScreenBeforeItsDwellIsLoggedAsExpiredAtTheDeadline() {
        // The banner is on screen at load but replaced before any dwell passes, since loaded()
        // advances the clock by 0 ms; at the 1 s deadline the unshown bid is logged as expired.
        network.expSec = 1
        host.setContentView(banner)
        loaded()
        host.setContentView(View(host))
        passTime(1_500)
        assertEquals(listOf("loaded"), calls)
        assertTrue("display-expired" in destroyAndReadEvents())
    }

    @Test
    fun aNewLoadDestroysTheViewsOfTheLastOne() {
        host.setContentView(banner)
        val first = loaded()
        // The second load's creative is page index 1; rendering it releases the first page.
        assertTrue(runOnSdk { banner.load() } is BannerLoadSuccess)
        val second = finishPage(1)
        // A longer wait, since the old page's destroy can arrive after the new page finishes.
        waitUntil(5_000) { shadowOf(first).wasDestroyCalled() }
        assertFalse(shadowOf(second).wasDestroyCalled())
        // Only the new creative's view stays in the banner.
        assertEquals(1, banner.childCount)
    }

    @Test
    fun aBannerBuiltBeforeInitializeLoadsOnceItHasRun() {
        // Undoes setUp's initialize so the next BannerView is built while the SDK is not
        // initialized.
        SolriviaMobile.onDestroy()
        val early = BannerView(host)
        runOnSdk { SolriviaMobile.initialize(app, InitParams("app-key")) }
        assertTrue(runOnSdk { early.load() } is BannerLoadSuccess)
        early.destroy()
    }

    @Test
    fun aCreativeThatCannotRenderIsReportedAsBad() {
        assertTrue(runOnSdk { banner.load() } is BannerLoadSuccess)
        // Page 0 is started and left unfinished past its timeout; page 1, rendered after that
        // failure, is failed the same way, and the banner reports "closed" with "scene-error" and
        // "bad-creative" events.
        failPage(0)
        failPage(1)
        waitUntil { "closed" in calls }
        assertEquals(listOf("loaded", "displayed", "closed"), calls)
        val events = destroyAndReadEvents()
        assertTrue("scene-error" in events && "bad-creative" in events)
    }

    @Test
    fun splitBidRendersTheBidAndMarksItDisplayed() {
        val answers = CopyOnWriteArrayList<BidResult>()
        // The callback form of bid; its single answer arrives later, hence the wait.
        banner.bid(AdSize.BANNER_320x50, LoadParams()) { answers += it }
        waitUntil { answers.isNotEmpty() }
        val bid = answers.single() as BidResult.Success
        // Renders the won bid directly, without a LoadParams.
        banner.load(bid)
        finishPage(0)
        waitUntil { "loaded" in calls }
        // The same ordering step as in loaded(): once this later call has its answer, the render's
        // reports are in and the display watch has started.
        runOnSdk { SolriviaMobile.getBidToken(BidTokenParams()) }
        passTime(0)
        assertTrue("bid-displayed" in destroyAndReadEvents())
        // After destroy, bid answers DESTROYED_ERROR and load(bid) reports it through onFailed.
        assertEquals(BidResult.Failure(SplitBidFlow.DESTROYED_ERROR), runOnSdk { banner.bid() })
        banner.load(bid)
        assertEquals("failed: ${SplitBidFlow.DESTROYED_ERROR}", calls.last())
    }

    @Test
    fun destroyDrainsPendingReportsBeforeReleasingTheSessionAndDestroysTheViews() {
        host.setContentView(banner)
        val page = loaded()
        tapLink(page, "https://advertiser.example/landing")
        // Closes through the native close button found in the banner's view tree, rather than by a
        // creative command.
        closeButton(banner)!!.performClick()
        val events = destroyAndReadEvents()
        // Sorted, so the check does not depend on the order in which the click and close callbacks
        // arrive.
        assertEquals(listOf("clicked", "closed", "loaded"), calls.sorted())
        // Each event must be present and logged before "ad-destroy"; a missing event gives index
        // -1, which lies outside the range.
        listOf("ad-click", "scene-element-click", "ad-close").forEach { assertTrue(it, events.indexOf(it) in 0 until events.indexOf("ad-destroy")) }
        assertTrue(shadowOf(page).wasDestroyCalled())
        val answers = CopyOnWriteArrayList<BannerLoadResult>()
        // A callback-form load on a destroyed banner is answered exactly once, with
        // DESTROYED_ERROR.
        banner.load { answers += it }
        waitUntil { answers.isNotEmpty() }
        assertEquals(listOf(BannerLoadFailure(SplitBidFlow.DESTROYED_ERROR)), answers)
    }
}
