/*
 * Checks how the JavaScript bridge picks its transport and shares engines. With message ports the
 * SDK uses transport 2 and ads join the shared engine's session registry; forced to v1, it runs
 * the pull pump and each ad gets its own engine. Pure functions for negotiation, transport choice
 * and handshake recovery are checked case by case. The pull pump's give-up after repeated
 * failures, the cold-start wait's latch and the registry's refusal after teardown are each checked
 * on their own. SolriviaMobile is destroyed and the force property cleared after every test.
 */
package com.solrivia.mobile.js

import android.app.Application
import android.content.pm.ApplicationInfo
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.SdkPlugin
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.freshNetwork
import com.solrivia.mobile.interstitialads.AndroidAdDialog
import com.solrivia.mobile.interstitialads.InterstitialAd
import com.solrivia.mobile.interstitialads.InterstitialLoadSuccess
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.logger.FetchLogService
import com.solrivia.mobile.ads.FetchLogTransport
import com.solrivia.mobile.runOnSdk
import com.solrivia.mobile.waitUntil
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // The force property is a JVM-wide system property, so it is cleared to keep v1 out of
        // later tests.
        SolriviaMobile.onDestroy()
        System.clearProperty(AndroidJavaScriptEngine.FORCE_TRANSPORT_V1_PROPERTY)
    }

    /**
     * Returns how many sessions the shared registry holds while one ad is loaded: 1 when the ad
     * joined the shared engine, 0 when it used its own. The ad is destroyed before returning.
     */
    private fun loadOneAd(): Int {
        val ad = InterstitialAd(app)
        assertTrue(runOnSdk { ad.load(LoadParams()) } is InterstitialLoadSuccess)
        val joined = SolriviaMobileInternal.instance!!.adSessionRegistry!!.liveSessions().size
        ad.destroy()
        return joined
    }

    @Test
    fun messagePortsGiveTransportTwoAndAdsJoinTheSharedEngine() {
        // Called for its effect; the network object is not used here.
        freshNetwork()
        runOnSdk { SolriviaMobile.initialize(app, InitParams("k")) }
        val internal = SolriviaMobileInternal.instance!!
        // Transport level 2 is the message-port bridge.
        assertEquals(2, internal.bridgeLevel)
        assertEquals(1, loadOneAd())
        // The destroyed ad's session leaves the registry later, so the test waits for it.
        waitUntil { internal.adSessionRegistry!!.liveSessions().isEmpty() }
    }

    @Test
    fun forcedV1RunsThePullPumpAndGivesEachAdItsOwnEngine() {
        freshNetwork()
        // Transport is chosen during initialize, so the debuggable flag and the force property are
        // both set before it runs.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        System.setProperty(AndroidJavaScriptEngine.FORCE_TRANSPORT_V1_PROPERTY, "true")
        runOnSdk { SolriviaMobile.initialize(app, InitParams("k")) }
        assertEquals(1, SolriviaMobileInternal.instance!!.bridgeLevel)
        // A non-empty bid token shows that engine calls get their answers over the v1 pull pump.
        assertTrue(runOnSdk { SolriviaMobile.getBidToken(com.solrivia.mobile.BidTokenParams("interstitial")) }.isNotEmpty())
        assertEquals(0, loadOneAd())
    }

    @Test
    fun transportIsNegotiatedFromTheBundleAndTheSandbox() {
        // Builds an engine status whose bridge capability is `max`, with null meaning none was
        // declared.
        val bundle = { max: Int? -> JavaScriptEngine.Status(bridge = JavaScriptEngine.BridgeCapability(max)) }
        // Worked cases: bundle 3 against the default native level gives 2; no declared capability
        // gives 1; bundle 2 with nativeMax 1 gives 1.
        assertEquals(2, BridgeVersion.negotiate(bundle(3)))
        assertEquals(1, BridgeVersion.negotiate(bundle(null)))
        assertEquals(1, BridgeVersion.negotiate(bundle(2), nativeMax = 1))
        assertEquals(1, BridgeVersion.bundleCapability(null))
        // Only the first argument set gives V2. Setting the first argument to false, the second to
        // true or the third to 1 gives V1, and setting the fourth to false gives
        // V1PortsUnsupported.
        assertEquals(BridgeTransportChoice.V2, chooseBridgeTransport(true, false, 2, true, true))
        assertEquals(BridgeTransportChoice.V1, chooseBridgeTransport(true, true, 2, true, true))
        assertEquals(BridgeTransportChoice.V1, chooseBridgeTransport(true, false, 1, true, true))
        assertEquals(BridgeTransportChoice.V1, chooseBridgeTransport(false, false, 2, true, true))
        assertEquals(BridgeTransportChoice.V1PortsUnsupported(false, true), chooseBridgeTransport(true, false, 2, false, true))
        // A handshake rejected by the JavaScript side falls back to v1; a lost result discards the
        // isolate instead.
        assertEquals(HandshakeRecovery.FALL_BACK_TO_V1, handshakeRecovery(HandshakeOutcome.REJECTED_BY_JS))
        assertEquals(HandshakeRecovery.DISCARD_ISOLATE, handshakeRecovery(HandshakeOutcome.RESULT_LOST))
    }

    /** An engine whose every pull fails. */
    private class DeadBridgeEngine(modules: JavaScriptModules, source: JSBundleSource, log: FetchLogService) :
        JavaScriptEngineBase(modules, source, log) {
        /**
         * A 1 ms retry delay keeps the six failing pulls quick.
         */
        override val bridgeRetryDelayMs = 1L
        /**
         * Counts evaluations, that is, pull attempts.
         */
        var pulls = 0
        val gaveUp = CompletableDeferred<Unit>()
        /**
         * Every evaluation fails, so every pull fails.
         */
        override suspend fun evaluateJavaScript(script: String): JavaScriptEngine.EvaluateResult {
            pulls++
            return JavaScriptEngine.EvaluateFailure("isolate gone")
        }
        /**
         * Lets the test wait for the pump's give-up instead of sleeping.
         */
        override suspend fun onBridgePumpGaveUp() { gaveUp.complete(Unit) }
        /**
         * No fallback main script is offered.
         */
        override suspend fun mainScriptFallback(): Pair<String, JSBundleSource.Info>? = null
    }

    @Test
    fun thePumpGivesUpAfterSixFailedPulls() {
        val appData = AndroidAppDataService(app, InitParamsHolder)
        val channel = DefaultWebViewChannel()
        val log = FetchLogService(FetchLogTransport(Fetch()))
        // The engine base takes a full module set, built from the same parts as initialize uses.
        val modules = JavaScriptModules(
            Fetch(), appData, DeviceDataServiceModule(AndroidDeviceDataService(app, SdkPlugin.SDK)),
            DefaultAdDialog(AndroidAdDialog(app, channel)), AndroidLocalStorage(app), AndroidDeviceContextService(app),
            AndroidApplication(app), channel, NoOpStoreKit(), NoOpAdAttributionKit(),
        )
        val engine = DeadBridgeEngine(modules, JSBundleSource(app.cacheDir.path, appData, log), log)
        // Starts the pump; after six failed pulls it gives up and is no longer active.
        engine.readBridgeMessages()
        runBlocking { engine.gaveUp.await() }
        assertEquals(6, engine.pulls)
        assertFalse(engine.bridgePumpActive)
        engine.close()
    }

    @Test
    fun aTimedOutColdStartLatchesUntilTheNextBootstrap() {
        val timeouts = mutableListOf<Long>()
        // A 20 ms cold-start timeout that records each timeout it hits.
        val wait = ColdStartWait(20) { timeouts += it }
        val bootstrap = CompletableDeferred<Unit>()
        runBlocking {
            // The first wait times out and records 20 ms; the second returns false at once without
            // a second timeout, because the timeout is latched.
            assertFalse(wait.await(bootstrap))
            assertFalse(wait.await(bootstrap))
            assertEquals(listOf(20L), timeouts)
            // Arming the next bootstrap clears the latch, so a completed bootstrap now makes the
            // wait succeed.
            wait.onBootstrapArmed()
            bootstrap.complete(Unit)
            assertTrue(wait.await(bootstrap))
        }
    }

    @Test
    fun theRegistryRefusesJoinsAfterTeardown() {
        val registry = AdSessionRegistry()
        val channel = DefaultWebViewChannel()
        val set = AdModuleSet(DefaultAdDialog(AndroidAdDialog(app, channel)), null, channel, NoOpStoreKit(), NoOpAdAttributionKit())
        val handle = AdSessionHandle(set) { error("no engine") }
        // Ids are handed out in order as "a1" and "a2".
        assertEquals("a1", registry.join(set, handle))
        assertEquals("a2", registry.join(set, handle))
        registry.unregister("a1")
        // Teardown returns the handles still joined (here only a2's) and then refuses joins, with
        // null, and module lookups.
        assertEquals(listOf(handle), registry.tearDown())
        assertNull(registry.join(set, handle))
        assertNull(registry.modules("a1"))
    }
}
