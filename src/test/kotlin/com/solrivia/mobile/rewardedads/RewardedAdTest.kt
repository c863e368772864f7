/*
 * Checks, under Robolectric with PageShadow recording each creative page, that a rewarded ad sends
 * a rewarded bid request, loads, shows and reports its callbacks in a fixed order. The test
 * initializes the SDK on its own thread and records the ad's callbacks into a single list. It then
 * loads the ad, finishes the creative page and shows the activity. After letting time pass, it has
 * the creative close itself through MRAID and ends the activity. tearDown destroys the SDK so each
 * test starts from a fresh instance.
 */
package com.solrivia.mobile.rewardedads

import android.app.Application
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.freshNetwork
import com.solrivia.mobile.interstitialads.InterstitialLoadSuccess
import com.solrivia.mobile.interstitialads.PageShadow
import com.solrivia.mobile.interstitialads.endActivity
import com.solrivia.mobile.interstitialads.finishPage
import com.solrivia.mobile.interstitialads.mraidOf
import com.solrivia.mobile.interstitialads.passTime
import com.solrivia.mobile.interstitialads.recordInto
import com.solrivia.mobile.interstitialads.showActivity
import com.solrivia.mobile.runOnSdk
import com.solrivia.mobile.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class RewardedAdTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = SolriviaMobile.onDestroy()

    @Test
    fun rewardsBeforeTheCloseWhenTheCreativeCloses() {
        val network = freshNetwork()
        // The page list is shared, so clearing it first lets finishPage(0) address the page this
        // ad creates.
        PageShadow.pages.clear()
        runOnSdk { SolriviaMobile.initialize(app, InitParams("app-key")) }
        // Callbacks may come from other threads while waitUntil reads the list, hence a
        // copy-on-write list.
        val calls = CopyOnWriteArrayList<String>()
        val ad = RewardedAd(app).recordInto(calls)
        ad.onRewarded = { calls += "rewarded" }
        assertTrue(runOnSdk { ad.load() } is InterstitialLoadSuccess)
        // single() also asserts that exactly one bid request was sent, and its body must carry the
        // rewarded flag set to 1.
        assertTrue(network.bidRequests.single().contains("\"rwdd\":1"))
        val page = finishPage(0)
        waitUntil { "loaded" in calls }
        ad.show()
        val activity = showActivity(app)
        passTime(1_500)
        mraidOf(page).close()
        endActivity(activity)
        waitUntil { "closed" in calls }
        // The reward must be reported after "displayed" but before "closed" when the creative
        // closes itself rather than the user.
        assertEquals(listOf("loaded", "displayed", "rewarded", "closed"), calls)
        ad.destroy()
    }
}
