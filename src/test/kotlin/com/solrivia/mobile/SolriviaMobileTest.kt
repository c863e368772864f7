/*
 * Exercises the SDK's public entry point end to end under Robolectric, checking what reaches the
 * network or the shared JavaScript engine. Each test first calls freshNetwork to get a
 * StandInNetwork and reset static state. It then drives initialize, bundle loading, bid tokens,
 * flags, privacy params, events and teardown. Blocking calls go through runOnSdk and callback
 * forms through answer. Both keep idling the main looper while they wait, so callbacks posted to
 * the main thread are delivered. The tearDown hook stops one test's SDK instance from leaking into
 * the next.
 */
package com.solrivia.mobile

import android.app.Application
import com.solrivia.mobile.interstitialads.InterstitialAd
import com.solrivia.mobile.interstitialads.InterstitialLoadSuccess
import com.solrivia.mobile.js.JavaScriptEngine
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SolriviaMobileTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test, even a failing one, so the singleton and its engine do not outlive
     * the test that built them.
     */
    @After
    fun tearDown() = SolriviaMobile.onDestroy()

    /**
     * Runs the suspending initialize off the main thread, so the default 30 s timeout of runOnSdk
     * applies.
     */
    private fun initialize(): InitResult = runOnSdk { SolriviaMobile.initialize(app, InitParams("app-key")) }

    /**
     * Reaches into the live internal instance, so the !! throws if this is called before a
     * successful initialize or after onDestroy.
     */
    private fun evaluate(script: String): JavaScriptEngine.EvaluateResult =
        runOnSdk { SolriviaMobileInternal.instance!!.sharedEngine.evaluateJavaScript(script) }

    /**
     * Turns a callback-style API into a return value: waitUntil keeps idling the main looper until
     * the callback has fired, or fails with "timed out" after 30 s.
     */
    private fun <T> answer(call: ((T) -> Unit) -> Unit): T {
        // The value is wrapped in Result so that a null answer, as getFlag gives, still counts as
        // delivered, because the wait checks the wrapper and not the value.
        var result: Result<T>? = null
        call { result = Result.success(it) }
        waitUntil { result != null }
        return result!!.getOrThrow()
    }

    /**
     * Loads and destroys an interstitial only to make the SDK send a bid request, then returns the
     * newest one the network recorded; the assertion stops the test here if the load fails.
     */
    private fun lastBidRequest(network: standin.StandInNetwork): String {
        val ad = InterstitialAd(app)
        assertTrue(runOnSdk { ad.load(LoadParams()) } is InterstitialLoadSuccess)
        ad.destroy()
        return network.bidRequests.last()
    }

    @Test
    fun initializeBuildsTheGraphOnceAndAnswersSuccess() {
        freshNetwork()
        assertFalse(SolriviaMobile.isInitialized())
        // The callback form runs first; the second, suspending initialize must also succeed
        // without replacing the internal instance.
        assertEquals(InitSuccess, answer<InitResult> { SolriviaMobile.initialize(app, InitParams("app-key"), it) })
        assertTrue(SolriviaMobile.isInitialized())
        val first = SolriviaMobileInternal.instance
        assertEquals(InitSuccess, initialize())
        assertSame(first, SolriviaMobileInternal.instance)
    }

    @Test
    fun initializeAnswersFailureWhenNoBundleLoads() {
        val network = freshNetwork()
        // A newer bundle on the CDN that throws, and a cached bundle that reports it did not load.
        network.bundleInfo = """{"version":"9.0.0"}"""
        network.bundle = "throw new Error('broken bundle');"
        val cache = File(app.cacheDir, "solrivia-bundle").apply { mkdirs() }
        File(cache, "info.json").writeText("""{"version":"1.0.0"}""")
        File(cache, "bundle.js").writeText(seedBundle().replace("loaded: true", "loaded: false"))
        // Counts live threads named JavaScriptIsolate, so comparing the count before and after the
        // start shows whether any were left running.
        val liveIsolates = { Thread.getAllStackTraces().keys.count { it.name == "JavaScriptIsolate" && it.isAlive } }
        val isolatesBefore = liveIsolates()
        val result = initialize()
        assertEquals(InitFailure("js bundle not loaded"), result)
        assertFalse(SolriviaMobile.isInitialized())
        // The failed start left none of its isolates open.
        waitUntil(5_000) { liveIsolates() <= isolatesBefore }
        // Removes the seeded cache so that later tests fetch the bundle again.
        cache.deleteRecursively()
    }

    private fun seedBundle() = app.assets.open("bundle.js").bufferedReader().readText()

    /**
     * Reads the BUNDLE_VERSION global from the running bundle; the cast throws if the evaluation
     * failed.
     */
    private fun bundleVersion() = (evaluate("BUNDLE_VERSION") as JavaScriptEngine.EvaluateSuccess).result

    @Test
    fun aNewerBundleIsCachedAndUsedOffline() {
        // Three starts: online it takes 2.0.0 from the network, offline it still gets 2.0.0 from
        // the cache the first start wrote, and with the cache deleted it falls back to the 1.0.0
        // bundle in assets.
        val network = freshNetwork()
        network.bundleInfo = """{"version":"2.0.0"}"""
        network.bundle = seedBundle().replace("var BUNDLE_VERSION = \"1.0.0\"", "var BUNDLE_VERSION = \"2.0.0\"")
        initialize()
        assertEquals("2.0.0", bundleVersion())
        SolriviaMobile.onDestroy()
        network.offline = true
        initialize()
        assertEquals("2.0.0", bundleVersion())
        SolriviaMobile.onDestroy()
        File(app.cacheDir, "solrivia-bundle").deleteRecursively()
        initialize()
        assertEquals("1.0.0", bundleVersion())
    }

    @Test
    fun bidTokenComesFromTheBundleAfterInitialize() {
        freshNetwork()
        val params = BidTokenParams("banner", 320, 50, "home")
        // Before initialize the token is the empty string, not null.
        assertEquals("", runOnSdk { SolriviaMobile.getBidToken(params) })
        initialize()
        val token = answer<String?> { SolriviaMobile.getBidToken(params, it) }!!
        // The token arrives URL-encoded; decoding it exposes the JSON with the placement ID and
        // app key.
        val decoded = java.net.URLDecoder.decode(token, "UTF-8")
        assertTrue(decoded, decoded.contains("\"placementID\":\"home\"") && decoded.contains("\"appKey\":\"app-key\""))
    }

    @Test
    fun flagsComeFromTheRemoteConfiguration() {
        val network = freshNetwork()
        network.flags["theme"] = "dark"
        // Before initialize, the lookup answers null even though the network has the value.
        assertNull(answer<String?> { SolriviaMobile.getFlag("theme", it) })
        initialize()
        assertEquals("dark", answer<String?> { SolriviaMobile.getFlag("theme", it) })
        assertNull(answer<String?> { SolriviaMobile.getFlag("absent", it) })
        SolriviaMobile.onDestroy()
        network.offline = true
        initialize()
        // After an offline restart the flag is null, unlike the bundle, which the cache supplied
        // offline.
        assertNull(answer<String?> { SolriviaMobile.getFlag("theme", it) })
    }

    @Test
    fun privacyAndCustomPropsReachTheNextLoadOnlyAfterInitialize() {
        val network = freshNetwork()
        SolriviaMobile.setPrivacyParams(PrivacyParams(usPrivacy = "1YYN"))
        initialize()
        // Privacy params set before initialize do not reach the request; only the ones set
        // afterwards show up.
        assertFalse(lastBidRequest(network).contains("1YYN"))
        SolriviaMobile.setPrivacyParams(PrivacyParams(gdprApplies = true, usPrivacy = "1YNN", iabConsentString = "CONSENT"))
        SolriviaMobile.setCustomProps(mapOf("segment" to "gold"))
        val request = lastBidRequest(network)
        // gdprApplies = true appears in the request as gdpr 1.
        assertTrue(request, request.contains("\"us_privacy\":\"1YNN\"") && request.contains("\"gdpr\":1"))
        assertTrue(request, request.contains("\"consent\":\"CONSENT\"") && request.contains("\"segment\":\"gold\""))
    }

    @Test
    fun eventsAreQueuedAndFlushedToTheCollector() {
        val network = freshNetwork()
        // sendEvent returns null before initialize, and the event is dropped: the later flush does
        // not contain it.
        assertNull(SolriviaMobile.sendEvent("before-init"))
        initialize()
        SolriviaMobile.sendEvent("mediation-shown", mapOf("network" to "max", "round" to 2))
        // Waits for two queued entries: the sdk-init event the SDK queues itself and
        // mediation-shown.
        waitUntil { (evaluate("eventQueue.length") as JavaScriptEngine.EvaluateSuccess).result.toInt() >= 2 }
        // Queued events stay local until flushLogs runs, which sends the whole queue as one
        // payload.
        assertTrue(network.events.isEmpty())
        evaluate("adService.flushLogs()")
        val sent = network.events.single()
        // The event props travel as a nested JSON string, so round appears with escaped quotes and
        // its value 2 as a string.
        assertTrue(sent, sent.contains("\"name\":\"mediation-shown\"") && sent.contains("\"round\\\":\\\"2\\\""))
        assertTrue(sent, sent.contains("\"name\":\"sdk-init\"") && !sent.contains("before-init"))
    }

    @Test
    fun onDestroyTearsDownAndALaterInitializeRebuilds() {
        freshNetwork()
        initialize()
        // Kept so the old instance can be checked after teardown.
        val internal = SolriviaMobileInternal.instance!!
        val ad = InterstitialAd(app)
        assertTrue(runOnSdk { ad.load(LoadParams()) } is InterstitialLoadSuccess)
        SolriviaMobile.onDestroy()
        assertFalse(SolriviaMobile.isInitialized())
        // After onDestroy the old engine answers "engine closed", awaitInit throws, and an ad made
        // before teardown can no longer load.
        assertEquals(JavaScriptEngine.EvaluateFailure("engine closed"), runOnSdk { internal.sharedEngine.evaluateJavaScript("1") })
        assertTrue(runCatching { runOnSdk { internal.awaitInit() } }.isFailure)
        assertFalse(runOnSdk { ad.load(LoadParams()) } is InterstitialLoadSuccess)
        assertEquals(InitSuccess, initialize())
        // The next initialize builds a new internal instance instead of reviving the old one.
        assertNotSame(internal, SolriviaMobileInternal.instance)
    }
}
