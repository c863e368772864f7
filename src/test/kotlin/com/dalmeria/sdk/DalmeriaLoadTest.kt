/*
 * Exercises the Dalmeria SDK under Robolectric against a local ad server that knows app "app-1"
 * and the placements "inter" and "reward". It covers init, regular and bid-payload loads, the
 * events those loads send, the mapping of server statuses and network errors to error codes, and
 * the load timeout. Each test starts with a fresh server and an initialized SDK. The helpers block
 * until the load callback has answered, so each assertion reads one settled result.
 */
package com.dalmeria.sdk

import android.os.Looper
import com.dalmeria.sdk.ad.BaseAd
import com.dalmeria.sdk.config.SdkConfig
import com.dalmeria.sdk.error.NetException
import com.dalmeria.sdk.error.ResponseCodeException
import com.dalmeria.sdk.loader.AdLoadState
import com.dalmeria.sdk.model.AdData
import com.dalmeria.sdk.model.AdResponseMessage
import com.solrivia.mobile.waitUntil
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.dalmeria.DalmeriaAdServer

@RunWith(RobolectricTestRunner::class)
class DalmeriaLoadTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: DalmeriaAdServer

    /** What a load's callback received: a DalmeriaAd or an AdError, in order. */
    private class Results : AdLoadCallback {
        val all = mutableListOf<Any>()
        override fun onAdLoaded(ad: BaseAd) { all += ad }
        override fun onAdLoadError(error: AdError) { all += error }
        /**
         * Waits for a first answer, then single() fails the test if the callback has fired more
         * than once.
         */
        fun await(): Any { waitUntil { all.isNotEmpty() }; return all.single() }
    }

    @Before
    fun setUp() {
        server = DalmeriaAdServer()
        server.apps += "app-1"
        server.placements += mapOf("inter" to AdLoadState.INTERSTITIAL, "reward" to AdLoadState.REWARDED)
        // The endpoint is set before init, so init and every later load go to this server.
        SdkConfig.get().endpoint = server.url
        init("app-1")
    }

    @After
    fun tearDown() = server.close()

    /**
     * Answers "ok" on success or "<code> <message>" on failure, for example "101 unknown app
     * other" for an app the server does not list.
     */
    private fun init(appId: String): String {
        var outcome: String? = null
        DalmeriaSDK.init(app, appId, object : DalmeriaSDK.OnInitListener {
            override fun onInitialized() { outcome = "ok" }
            override fun onInitFailed(code: Int, message: String?) { outcome = "$code $message" }
        })
        waitUntil { outcome != null }
        return outcome!!
    }

    /**
     * Every load passes the same mediation info; the interstitial test checks that its name "CAS"
     * reaches the server's ad request.
     */
    private fun load(adType: Int, unit: String, bid: String? = null): Any = Results().also {
        DalmeriaSDK.load(adType, unit, bid, MediationInfo("CAS", "4.0", "1.9.0.0"), it)
    }.await()

    private fun code(result: Any) = (result as AdError).code

    /**
     * Gets a bid payload the way a bidder would: it posts the SDK's current token and the
     * placement to the server's /bid endpoint and returns the "payload" field of the JSON answer.
     */
    private fun bidFor(placement: String): String {
        val token = DalmeriaSDK.getToken().token
        val conn = java.net.URL("${server.url}/bid").openConnection() as java.net.HttpURLConnection
        conn.doOutput = true
        conn.outputStream.use { it.write("""{"token":"$token","placementId":"$placement"}""".toByteArray()) }
        return org.json.JSONObject(conn.inputStream.readBytes().decodeToString()).getString("payload")
    }

    @Test
    fun initTakesSettingsAndRefusesUnknownApps() {
        assertTrue(DalmeriaSDK.isInitialized())
        // isInitialized is checked before this second init, which names an app the server does not
        // know and answers code 101 with that app in the message.
        assertEquals("101 unknown app other", init("other"))
    }

    @Test
    fun interstitialLoadsFromServerAndReportsEvents() {
        val ad = load(AdLoadState.INTERSTITIAL, "inter") as DalmeriaAd
        assertEquals("inter", ad.response.data.placementId)
        assertEquals("CAS", server.adRequests.single()["mediation"].toString().let { org.json.JSONObject(it).getString("name") })
        // The two events arrive asynchronously, so the test waits for both and compares them as a
        // set, making their order irrelevant. Each event must report result 1.
        waitUntil { server.events.size == 2 }
        val types = server.events.map { it["type"].toString().trim('"') to org.json.JSONObject(it["stats"].toString()).getInt("result") }
        assertEquals(setOf("AD_REQUEST" to 1, "AD_RESPONSE_CALLBACK" to 1), types.toSet())
    }

    @Test
    fun bidPayloadLoadsWithoutRequest_mismatchedOrEmptyPayloadFails() {
        // A load given a bid payload is answered from the payload alone, so the server records no
        // ad request. A payload made for "reward" but used for an interstitial gives 20006. An
        // empty or unparsable payload gives 20036.
        val ad = load(AdLoadState.REWARDED, "reward", bidFor("reward")) as DalmeriaAd
        assertTrue(ad.isRewarded)
        assertTrue(server.adRequests.isEmpty())
        assertEquals(20006, code(load(AdLoadState.INTERSTITIAL, "inter", bidFor("reward"))))
        assertEquals(20036, code(load(AdLoadState.REWARDED, "reward", "")))
        assertEquals(20036, code(load(AdLoadState.REWARDED, "reward", "not json")))
    }

    @Test
    fun serverAndNetworkFailuresReachCallbackWithCodes() {
        // An unknown placement gives 20001, and the rewarded placement loaded as an interstitial
        // gives 20005. Both failed loads still send AD_REQUEST events, and one of them carries
        // errorCode 20001.
        assertEquals(20001, code(load(AdLoadState.INTERSTITIAL, "unknown")))
        assertEquals(20005, code(load(AdLoadState.INTERSTITIAL, "reward")))
        waitUntil { server.events.count { it["type"].toString() == "\"AD_REQUEST\"" } == 2 }
        assertTrue(server.events.any { it["stats"].toString().contains("\"errorCode\":20001") })
        // One cause is changed at a time. A 500 status gives 20031. COPPA consent false gives
        // 20035; it is restored to true before the server is closed, so the closed server alone
        // accounts for 20032.
        server.failStatus = 500
        assertEquals(20031, code(load(AdLoadState.INTERSTITIAL, "inter")))
        server.failStatus = null
        DalmeriaSDK.setUserConsent(app, Consent.COPPA, false)
        assertEquals(20035, code(load(AdLoadState.INTERSTITIAL, "inter")))
        DalmeriaSDK.setUserConsent(app, Consent.COPPA, true)
        server.close()
        assertEquals(20032, code(load(AdLoadState.INTERSTITIAL, "inter")))
    }

    @Test
    fun statusesAndNetErrorsMapToCodes() {
        // Builds a loader for placement "inter" directly, so server messages and network errors
        // can be fed to it without a server. payload = true switches the request type to PAYLOAD.
        fun loader(results: Results, type: Int = AdLoadState.INTERSTITIAL, payload: Boolean = false) = DalmeriaAdLoader(app,
            AdLoadState("r", "inter", "inter", type, null), AdRequest(if (payload) RequestTypes.PAYLOAD else RequestTypes.REGULAR, "x", null), results)
        // The result is read at once with no await, so the callback must already have fired inside
        // onNetResponse. Each message text is "server says <status>".
        fun status(status: Int, ad: AdData? = null): Any = Results().also {
            loader(it).onNetResponse(0, null, AdResponseMessage(status, 0, ad, "server says $status"))
        }.all.single()
        fun net(e: NetException, payload: Boolean = false): AdError = Results().also { loader(it, payload = payload).onNetError(0, e) }.all.single() as AdError
        assertEquals(20001, code(status(2)))
        // These statuses pass through unchanged as the error code, with the server's message. The
        // other groups each collapse to a single code, 20002 or 20003.
        for (s in listOf(100, 103, 110, 112)) assertEquals(s to "server says $s", (status(s) as AdError).let { it.code to it.message })
        for (s in listOf(104, 105, 130, 133)) assertEquals(20002, code(status(s)))
        for (s in listOf(0, 106, 113, 134)) assertEquals(20003, code(status(s)))
        assertEquals(20004, code(status(1)))
        // Status 1 with no ad data gives 20004. With ad data whose fourth field is empty it gives
        // 20007. The same ad data with "<p>" in that field yields a DalmeriaAd.
        assertEquals(20007, code(status(1, AdData("a", "inter", AdLoadState.INTERSTITIAL, ""))))
        assertTrue(status(1, AdData("a", "inter", AdLoadState.INTERSTITIAL, "<p>")) is DalmeriaAd)
        // For a ResponseCodeException, 702 gives 20030 and 404 gives 20031. For a NetException,
        // 800 gives 20033, or 20036 on a payload request. 900 gives the COPPA message, and 42
        // gives 20034.
        assertEquals(20030, net(ResponseCodeException(702, "slow")).code)
        assertEquals(20031, net(ResponseCodeException(404, "missing")).code)
        assertEquals(20033, net(NetException(800, "bad")).code)
        assertEquals(20036, net(NetException(800, "bad"), payload = true).code)
        assertEquals("Load failed because of coppa restriction", net(NetException(900, "child")).message)
        assertEquals(20034, net(NetException(42, "other")).code)
    }

    @Test
    fun loadTimeoutEndsLoadAndDropsTheLateAnswer() {
        // The timeout is set before a re-init, so it reaches the SDK through init's settings. The
        // ad is then delayed to 1500 ms, well past the timeout.
        server.loadTimeoutMillis = 200
        init("app-1")
        server.adDelayMillis = 1500
        val results = Results()
        DalmeriaSDK.loadInterstitialAd("inter", null, results)
        // Advancing the main looper by 250 ms passes the 200 ms timeout, which must report 20040.
        // The test then waits 2.5 s, beyond the 1500 ms answer, to show that the late ad adds no
        // second result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertEquals(20040, code(results.all.single()))
        val end = System.currentTimeMillis() + 2500
        waitUntil { System.currentTimeMillis() > end }
        assertEquals(1, results.all.size)
    }
}
