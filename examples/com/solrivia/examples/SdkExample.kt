/*
 * Runs SolriviaMobile directly, without a mediation layer, in one Robolectric test: initialize,
 * then the interstitial and rewarded flows, then a banner. Both fullscreen ads go through
 * fullScreen as InterstitialAdBase, which sets every callback to print, then loads, shows, taps
 * and presses the close button. It waits for onClosed through the closed field and resets that
 * field first, so a close from the earlier ad cannot end the wait. banner hosts a BannerView in a
 * focused activity and waits for its click through a local flag.
 */
package com.solrivia.examples

import android.app.Activity
import android.app.Application
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.bannerads.BannerView
import com.solrivia.mobile.freshNetwork
import com.solrivia.mobile.interstitialads.InterstitialAd
import com.solrivia.mobile.interstitialads.InterstitialAdBase
import com.solrivia.mobile.interstitialads.PageShadow
import com.solrivia.mobile.interstitialads.closeButton
import com.solrivia.mobile.interstitialads.endActivity
import com.solrivia.mobile.interstitialads.finishPage
import com.solrivia.mobile.interstitialads.passTime
import com.solrivia.mobile.interstitialads.showActivity
import com.solrivia.mobile.interstitialads.tapLink
import com.solrivia.mobile.rewardedads.RewardedAd
import com.solrivia.mobile.runOnSdk
import com.solrivia.mobile.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The SDK end to end on the stand-in network: initialize, then an interstitial and a rewarded ad
 * from load to close, and a banner from load to display and click. Robolectric stands in for the
 * device; the example does the host's part: it finishes the creative page loads, launches the ad
 * activity the SDK asks for, lets time pass, taps and closes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class SdkExample {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Set only by onClosed and polled by waitUntil. Each fullScreen call resets it before wiring
     * the callbacks.
     */
    private var closed = false

    @Test
    fun run() {
        freshNetwork()
        // Only the simple class name of initialize's result is printed.
        println("initialize -> " + runOnSdk { SolriviaMobile.initialize(app, InitParams("example-app-key")) }::class.simpleName)
        fullScreen("interstitial", InterstitialAd(app))
        // Only onRewarded is set here; the shared callbacks are set inside fullScreen through the
        // base type.
        fullScreen("rewarded", RewardedAd(app).apply { onRewarded = { println("rewarded: onRewarded") } })
        banner()
        SolriviaMobile.onDestroy()
    }

    private fun fullScreen(name: String, ad: InterstitialAdBase) {
        closed = false
        ad.onLoaded = { println("$name: onLoaded") }
        ad.onDisplayed = { println("$name: onDisplayed") }
        ad.onClicked = { println("$name: onClicked") }
        ad.onFailed = { println("$name: onFailed $it") }
        ad.onClosed = { println("$name: onClosed").also { closed = true } }
        // Clearing the pages makes finishPage(0) return this ad's creative page, which the later
        // tap targets.
        PageShadow.pages.clear()
        println("$name: load -> " + runOnSdk { ad.load() })
        val page = finishPage(0)
        passTime(100)
        println("$name: show")
        ad.show()
        val activity = showActivity(app)
        passTime(1_500)
        println("$name: tap the creative's link")
        tapLink(page, "https://advertiser.example/landing")
        passTime(100)
        println("$name: tap the close button")
        // The ?. skips the click when closeButton finds no button in the activity's decor view.
        closeButton(activity.get().window.decorView)?.performClick()
        endActivity(activity)
        // Closing is only confirmed by onClosed setting closed, so destroy runs after the close
        // has been reported.
        waitUntil { closed }
        ad.destroy()
    }

    private fun banner() {
        // The host window gets focus before the banner is attached to it.
        val host = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true)
        var clicked = false
        val banner = BannerView(host.get()).apply {
            onLoaded = { println("banner: onLoaded") }
            onDisplayed = { println("banner: onDisplayed") }
            onClicked = { println("banner: onClicked").also { clicked = true } }
            onFailed = { println("banner: onFailed $it") }
        }
        host.get().setContentView(banner)
        PageShadow.pages.clear()
        // load takes the 320x50 size and default LoadParams, and its return value is printed.
        println("banner: load -> " + runOnSdk { banner.load(AdSize.BANNER_320x50, LoadParams()) })
        val page = finishPage(0)
        passTime(100)
        println("banner: on screen for 1.5 s")
        passTime(1_500)
        println("banner: tap the creative's link")
        tapLink(page, "https://advertiser.example/landing")
        // clicked is a local captured by onClicked, so the wait ends only when the tap reaches the
        // banner's click callback.
        waitUntil { clicked }
        banner.destroy()
        host.pause().stop().destroy()
    }
}
