/*
 * Tests BlueSeaAdapter against a local DalmeriaAdServer that knows one app and three named
 * placements. setUp points the Dalmeria SDK's endpoint at that server, and each test first
 * initializes the adapter through init. Requests record what the adapter reports to the host as
 * event strings, which the tests wait for and compare. bid plays the host's server-side auction:
 * it posts the adapter's signals to the server and returns the payload that fetchAdBid then loads
 * from.
 */
package com.velvovik.adapters

import android.app.Activity
import android.util.Base64
import com.dalmeria.sdk.AdActivity
import com.dalmeria.sdk.BSXAdView
import com.dalmeria.sdk.Consent
import com.dalmeria.sdk.DalmeriaSDK
import com.dalmeria.sdk.config.SdkConfig
import com.solrivia.mobile.waitUntil
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.HostAdRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.dalmeria.DalmeriaAdServer

@RunWith(RobolectricTestRunner::class)
class BlueSeaAdapterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = DalmeriaAdServer()
    private val adapter = BlueSeaAdapter()

    @Before
    fun setUp() {
        // Only "app-1" and these placement names are known to the server, so "nobody" fails init
        // and "nowhere" gets no fill.
        server.apps += "app-1"
        server.placements += mapOf("footer" to 1, "inter" to 2, "reward" to 3)
        // All SDK traffic goes to the local server, which lets tests inspect server.adRequests.
        SdkConfig.get().endpoint = server.url
    }

    @After
    fun tearDown() = server.close()

    /**
     * The "MAX" value set here reappears as the mediation name in the banner's ad request. The
     * helper returns only once the first init event has arrived.
     */
    private fun init(appId: String, privacy: MediationUserPrivacy = MediationUserPrivacy(null, null, null, null)): List<String> {
        val request = MediationInitAdRequest(adapter, app, null, appId, privacy)
        request.parameters["cas_mediation"] = "MAX"
        adapter.initAds(request)
        waitUntil { request.events.isNotEmpty() }
        return request.events
    }

    /**
     * Setting bidResponse gives fetchAdBid the auction payload to load from, and sizeId 0 is the
     * default banner size.
     */
    private fun request(format: AdFormat, unit: String, sizeId: Int = 0, bid: String? = null) =
        HostAdRequest(app, format, unit, 0.0, false, sizeId).apply { bidResponse = bid }

    /**
     * single() also asserts that exactly one event was reported.
     */
    private fun HostAdRequest.await(): String { waitUntil { events.isNotEmpty() }; return events.single() }

    /** The host's server-side auction: the Dalmeria bidder answers the adapter's signals with a payload. */
    private fun bid(placement: String): String {
        // Signals come back as one "signals <token>" event, and the prefix is stripped to leave
        // the token.
        val signals = request(AdFormat.BANNER, "").also { adapter.collectSignals(it) }.events.single().removePrefix("signals ")
        val conn = java.net.URL("${server.url}/bid").openConnection() as java.net.HttpURLConnection
        conn.doOutput = true
        conn.outputStream.use { it.write("""{"token":"$signals","placementId":"$placement"}""".toByteArray()) }
        return JSONObject(conn.inputStream.readBytes().decodeToString()).getString("payload")
    }

    @Test
    fun initAppliesConsentThenInitializes_failureIsMapped() {
        val privacy = MediationUserPrivacy(true, false, "1YYN", null).apply { vendorConsents[78] = true }
        assertEquals(listOf("success"), init("app-1", privacy))
        assertTrue(adapter.isInitialized())
        // The expected values pin how the adapter maps these privacy fields onto Dalmeria's GDPR,
        // CCPA and COPPA consents.
        assertEquals(true, DalmeriaSDK.getUserConsent(app, Consent.GDPR))
        assertEquals(false, DalmeriaSDK.getUserConsent(app, Consent.CCPA))
        assertEquals(true, DalmeriaSDK.getUserConsent(app, Consent.COPPA))
        // An unknown app id fails with code 3 and the server's message, wrapped as "failure
        // AdError(...)".
        assertEquals(listOf("failure AdError(3, unknown app nobody)"), init("nobody"))
    }

    @Test
    fun collectSignalsGivesTheToken() {
        init("app-1")
        val signals = request(AdFormat.BANNER, "").also { adapter.collectSignals(it) }.events.single().removePrefix("signals ")
        // The token is Base64 of a JSON object whose appId matches the initialized app.
        assertEquals("app-1", JSONObject(String(Base64.decode(signals, Base64.DEFAULT))).getString("appId"))
    }

    @Test
    fun fetchAdBidRoutesEachFormatToItsLoadWithThePayload() {
        init("app-1")
        for ((format, unit) in listOf(AdFormat.BANNER to "footer", AdFormat.INTERSTITIAL to "inter", AdFormat.REWARDED to "reward")) {
            val request = request(format, unit, bid = bid(unit))
            val loader = adapter.fetchAdBid(request)
            assertEquals("$format", "loaded", request.await())
            // Only the banner loader exposes a BSXAdView; interstitial and rewarded loaders have
            // no view of that type.
            assertEquals(format == AdFormat.BANNER, loader.view is BSXAdView)
        }
        // Loading from bid payloads must not send any ad request to the server.
        assertTrue(server.adRequests.isEmpty())
    }

    @Test
    fun loadAdLoadsEachFormatAndReportsToTheHost() {
        init("app-1")
        // Size id 3 is refused with code 1 before any loading happens.
        assertEquals("failed AdError(1, BlueSeaAdapter does not support BANNER)",
            request(AdFormat.BANNER, "footer", 3).also { adapter.loadAd(it as MediationBannerAdRequest) }.await())
        val banner = request(AdFormat.BANNER, "footer")
        val view = adapter.loadAd(banner as MediationBannerAdRequest).view!!
        assertEquals("loaded", banner.await())
        // The banner is 50 dp tall converted to pixels, so a density of 2.0 gives 100 px.
        assertEquals((50 * app.resources.displayMetrics.density).toInt(), view.layoutParams.height)
        // The single ad request carries the mediation name taken from the cas_mediation parameter
        // set in init.
        assertEquals("MAX", JSONObject(server.adRequests.single().toString()).getJSONObject("mediation").getString("name"))
        val inter = request(AdFormat.INTERSTITIAL, "inter")
        adapter.loadAd(inter as MediationInterstitialAdRequest)
        assertEquals("loaded", inter.await())
        // An unregistered placement maps to code 5, "No ad fill".
        assertEquals("failed AdError(5, No ad fill)",
            request(AdFormat.REWARDED, "nowhere").also { adapter.loadAd(it as MediationRewardedAdRequest) }.await())
    }

    @Test
    fun rewardedLoaderShowsInAdActivityAndReportsTheReward() {
        init("app-1")
        val rewarded = request(AdFormat.REWARDED, "reward")
        val loader: MediationAdLoader = adapter.loadAd(rewarded as MediationRewardedAdRequest)
        assertEquals("loaded", rewarded.await())
        // showAd starts AdActivity from the given host activity, and the next line builds that
        // activity from the started intent.
        loader.showAd(Robolectric.buildActivity(Activity::class.java).setup().get())
        val shown = Robolectric.buildActivity(AdActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        shown.get().finish()
        // The activity is driven through to destroy so the adapter reports "closed" after the
        // reward.
        shown.pause().stop().destroy()
        assertEquals(listOf("loaded", "shown", "rewarded", "closed"), rewarded.events)
    }
}
