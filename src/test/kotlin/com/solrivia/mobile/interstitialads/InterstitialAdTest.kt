/*
 * Plays interstitial ads through load, show in InterstitialAdActivity, dwell, clicks, close,
 * fallback rendering, orientation locking, split bids, bid expiry and destroy. The shared helpers
 * here record callbacks, find the native close button and reach a page's JavaScript interfaces,
 * and BannerViewTest uses them too. Each test starts with a new network, an emptied page list and
 * an initialized SDK. Activities are started through showActivity and ended through endActivity,
 * standing in for the host and the system. Events are read after destroy, once "ad-destroy"
 * arrives.
 */
package com.solrivia.mobile.interstitialads

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.solrivia.mobile.BidResult
import com.solrivia.mobile.BidTtl
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.SplitBidFlow
import com.solrivia.mobile.UserData
import com.solrivia.mobile.ads.BaseMraidJsInterface
import com.solrivia.mobile.ads.SolriviaJsInterface
import com.solrivia.mobile.freshNetwork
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInNetwork

/** Records an ad's callbacks in order. */
fun <T : InterstitialAdBase> T.recordInto(calls: MutableList<String>): T = apply {
    // Replaces all five callbacks, so any callbacks set earlier are lost; returns the same ad for
    // chaining.
    onLoaded = { calls += "loaded" }
    onDisplayed = { calls += "displayed" }
    onClicked = { calls += "clicked" }
    onClosed = { calls += "closed" }
    onFailed = { calls += "failed: $it" }
}

/** The scene's native close button inside [view]. */
fun closeButton(view: View): View? = when {
    // Matches a TextView by its exact glyph text.
    view is TextView && view.text == "\u2715" -> view
    // Depth-first, in child order; the first match wins and null means none was found.
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { closeButton(view.getChildAt(it)) }
    else -> null
}

/**
 * Casting the page's registered interface makes a missing or differently typed interface throw at
 * once, instead of failing a later call.
 */
fun mraidOf(page: WebView) = shadowOf(page).getJavascriptInterface("MraidJsInterface") as BaseMraidJsInterface
internal fun solriviaOf(page: WebView) = shadowOf(page).getJavascriptInterface("SolriviaJsInterface") as SolriviaJsInterface

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class InterstitialAdTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Callback names in arrival order, compared as whole lists.
     */
    private val calls = CopyOnWriteArrayList<String>()
    private lateinit var network: StandInNetwork

    @Before
    fun setUp() {
        network = freshNetwork()
        // The page list is shared across tests, so it is emptied to make page index 0 this test's
        // first creative.
        PageShadow.pages.clear()
        runOnSdk { SolriviaMobile.initialize(app, InitParams("app-key")) }
    }

    @After
    fun tearDown() {
        // UserData is global, so age and gender are reset to keep them out of later tests.
        UserData.age = null
        UserData.gender = null
        SolriviaMobile.onDestroy()
    }

    /** Destroys [ad] and waits until its released session has flushed its events. */
    private fun destroyAndReadEvents(ad: InterstitialAdBase): String {
        // Destroy releases the session, which reports "ad-destroy" last, so every earlier event is
        // in the joined string this returns.
        ad.destroy()
        waitUntil { network.events.any { "ad-destroy" in it } }
        return network.events.joinToString()
    }

    /**
     * Uses page index 0, so it is only valid for a test's first load.
     */
    private fun loaded(ad: InterstitialAdBase, params: LoadParams = LoadParams()): WebView {
        assertTrue(runOnSdk { ad.load(params) } is InterstitialLoadSuccess)
        return finishPage(0).also { waitUntil { "loaded" in calls } }
    }

    @Test
    fun loadsShowsClicksClosesAndReleasesTheSession() {
        // Global user data gives the age; LoadParams' gender "m" overrides the global "f" in the
        // bid request, and the id is sent as null.
        UserData.age = 33
        UserData.gender = "f"
        val ad = InterstitialAd(app).recordInto(calls)
        val page = loaded(ad, LoadParams(gender = "m"))
        assertTrue(network.bidRequests.last().contains("\"user\":{\"id\":null,\"age\":33,\"gender\":\"m\"}"))

        ad.show()
        // show() only asks for the activity; showActivity starts it on screen and focused, as a
        // host would.
        val activity = showActivity(app)
        passTime(1_500)
        // After 1.5 s on screen the ad has been displayed.
        assertEquals(listOf("loaded", "displayed"), calls)

        // A plain-http link is blocked and starts nothing; the https link below opens a VIEW
        // intent and reports "clicked".
        tapLink(page, "http://advertiser.example/plain")
        passTime(100)
        assertNull(shadowOf(app).peekNextStartedActivity())
        tapLink(page, "https://advertiser.example/landing")
        waitUntil { "clicked" in calls }
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)

        // Closes through the native close button in the activity's window, rather than by a
        // creative command.
        closeButton(activity.get().window.decorView)!!.performClick()
        // "closed" comes only after the fade-out and the activity's destroy, which endActivity
        // plays.
        endActivity(activity)
        waitUntil { "closed" in calls }
        assertEquals(listOf("loaded", "displayed", "clicked", "closed"), calls)
        val events = destroyAndReadEvents(ad)
        listOf("ad-navigation-blocked", "scene-click", "ad-click", "scene-element-click", "ad-display", "ad-close")
            .forEach { assertTrue(it, it in events) }
    }

    @Test
    fun answersFailuresWithTheirReason() {
        val ad = InterstitialAd(app).recordInto(calls)
        // show() on an ad that has not loaded answers through onFailed, not by throwing.
        ad.show()
        waitUntil { calls.isNotEmpty() }
        assertEquals(listOf("failed: not loaded"), calls)
        // A bid floor of 1,000 draws no bid, reported as "no bid".
        assertEquals(InterstitialLoadFailure("no bid"), runOnSdk { ad.load(LoadParams(bidFloor = 1_000.0)) })
        // With the network offline, load fails; only the type is checked, not the reason.
        network.offline = true
        assertTrue(runOnSdk { ad.load() } is InterstitialLoadFailure)

        // With the SDK destroyed, a callback-form load answers once with the not-initialized
        // reason.
        SolriviaMobile.onDestroy()
        val answers = CopyOnWriteArrayList<InterstitialLoadResult>()
        InterstitialAd(app).load(LoadParams()) { answers += it }
        waitUntil { answers.isNotEmpty() }
        assertEquals(listOf(InterstitialLoadFailure("Solrivia SDK not initialized")), answers)
    }

    @Test
    fun rendersTheFallbackSceneWhenTheCreativeFails() {
        val ad = InterstitialAd(app).recordInto(calls)
        assertTrue(runOnSdk { ad.load() } is InterstitialLoadSuccess)
        // The creative page times out; a fallback scene is rendered as page 1, and finishing it
        // still leads to "loaded".
        failPage(0)
        val fallback = finishPage(1)
        waitUntil { "loaded" in calls }
        // The fallback HTML does not contain "landing".
        assertFalse("landing" in shadowOf(fallback).lastLoadDataWithBaseURL.data)
        ad.show()
        val activity = showActivity(app)
        passTime(1_500)
        // Finishing the activity directly, without the close button, still reports "closed".
        activity.get().finish()
        endActivity(activity)
        assertEquals(listOf("loaded", "displayed", "closed"), calls)
        val events = destroyAndReadEvents(ad)
        assertTrue("scene-error" in events && "render-fallback" in events)
    }

    @Test
    fun showHoldsBackPressLocksOrientationAndClosesOnceWhenTheCreativeCloses() {
        val ad = InterstitialAd(app).recordInto(calls)
        val page = loaded(ad)
        ad.show()
        val controller = showActivity(app)
        val activity = controller.get()
        // The scene's root view has a solid black background.
        assertEquals(Color.BLACK, (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).background as ColorDrawable).color)
        // Back presses are held back while the ad shows, so the activity keeps running.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)

        // Saved so the orientation can be checked as restored once the ad closes.
        val before = activity.requestedOrientation
        // The creative forces landscape through its MRAID orientation properties, and the activity
        // follows at once.
        mraidOf(page).onOrientationPropertiesChanged("""{"allowOrientationChange":false,"forceOrientation":"landscape"}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        passTime(1_500)
        solriviaOf(page).switchScene(0)
        passTime(1_500)
        // A close command from the creative finishes the activity; "closed" follows after
        // endActivity.
        solriviaOf(page).sendCommand("close", "{}")
        waitUntil { activity.isFinishing }
        endActivity(controller)
        waitUntil { "closed" in calls }
        assertEquals(before, activity.requestedOrientation)
        assertEquals(listOf("loaded", "displayed", "closed"), calls)
    }

    @Test
    fun splitBidRendersTheWonBidAndRefusesAnotherWhilePendingOrShowing() {
        // The network's expiry of 120 s appears as the bid's expSec.
        network.expSec = 120
        val ad = InterstitialAd(app).recordInto(calls)
        val bid = runOnSdk { ad.bid() } as BidResult.Success
        assertEquals(120, bid.responseData.expSec)
        // While a won bid waits to be loaded, another bid is refused with WON_BID_PENDING_ERROR.
        assertEquals(BidResult.Failure(SplitBidFlow.WON_BID_PENDING_ERROR), runOnSdk { ad.bid() })
        // Reports the win; "bid-win" appears among the events after destroy.
        bid.notifyWin()
        ad.load(bid)
        finishPage(0)
        waitUntil { "loaded" in calls }
        ad.show()
        val activity = showActivity(app)
        val answers = CopyOnWriteArrayList<BidResult>()
        // A bid asked for while the ad shows fails with a reason that mentions "showing".
        ad.bid { answers += it }
        waitUntil { answers.isNotEmpty() }
        assertTrue((answers.single() as BidResult.Failure).error.contains("showing"))
        activity.get().finish()
        endActivity(activity)
        assertTrue("bid-win" in destroyAndReadEvents(ad))
    }

    @Test
    fun anUnloadedBidExpiresAndALostBidFreesTheSlot() {
        // An expiry of 0 from the network is replaced by BidTtl.DEFAULT_SEC.
        network.expSec = 0
        val ad = InterstitialAd(app).recordInto(calls)
        val lost = runOnSdk { ad.bid() } as BidResult.Success
        assertEquals(BidTtl.DEFAULT_SEC, lost.responseData.expSec)
        // Reporting the loss frees the slot, so the next bid is not refused as pending.
        lost.notifyLoss("other", 3.0)
        // A 2 s expiry lapses within the 2.5 s that follow and fires onExpired.
        network.expSec = 2
        val expiring = runOnSdk { ad.bid() } as BidResult.Success
        var expired = false
        expiring.onExpired = { expired = true }
        passTime(2_500)
        waitUntil { expired }
        // Loading the expired bid fails through onFailed with a "loaded result not found" reason.
        ad.load(expiring)
        waitUntil { calls.isNotEmpty() }
        assertTrue(calls.single().startsWith("failed: Load failure: loaded result not found"))
        // The expired bid no longer holds the slot, so a new bid succeeds.
        assertTrue(runOnSdk { ad.bid() } is BidResult.Success)
        assertTrue("bid-loss" in destroyAndReadEvents(ad))
    }

    @Test
    fun destroyAnswersAPendingLoadOnceAndLaterCallsAsDestroyed() {
        val ad = InterstitialAd(app).recordInto(calls)
        loaded(ad)
        val answers = CopyOnWriteArrayList<InterstitialLoadResult>()
        // A load left pending at destroy is answered exactly once, with DESTROYED_ERROR; later
        // bids get the same error.
        ad.load(LoadParams()) { answers += it }
        destroyAndReadEvents(ad)
        assertEquals(listOf(InterstitialLoadFailure(SplitBidFlow.DESTROYED_ERROR)), answers)
        assertEquals(BidResult.Failure(SplitBidFlow.DESTROYED_ERROR), runOnSdk { ad.bid() })
    }
}
