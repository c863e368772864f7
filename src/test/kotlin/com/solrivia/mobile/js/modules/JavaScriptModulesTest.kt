/*
 * Calls the JavaScript modules through callMethod, as the bundle's engine does, and checks the
 * JSON answers and the scripts sent back to the bundle. Modules are built as initialize builds
 * them, and Fetch runs over a ktor MockEngine that records the request, answers 201 "pong", fails
 * on /down and holds /slow until released. Covered here: timers, fetch, both key-value stores,
 * app, device and context data, URL opening, the webview command channel, the ad dialog, per-ad
 * routing through the session registry, and the StoreKit and AdAttributionKit acks. Modules are
 * closed and the HTTP factory reset after every test.
 */
package com.solrivia.mobile.js.modules

import android.Manifest
import android.app.Application
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.BatteryManager
import android.os.Build
import android.preference.PreferenceManager
import android.provider.Settings
import android.telephony.TelephonyManager
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.SDK_VERSION
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.ads.WebViewChannel
import com.solrivia.mobile.interstitialads.AndroidAdDialog
import com.solrivia.mobile.interstitialads.InterstitialAdActivity
import com.solrivia.mobile.interstitialads.PageShadow
import com.solrivia.mobile.interstitialads.finishPage
import com.solrivia.mobile.js.AdModuleSet
import com.solrivia.mobile.js.AdSessionRegistry
import com.solrivia.mobile.js.AndroidAppDataService
import com.solrivia.mobile.js.AndroidApplication
import com.solrivia.mobile.js.AndroidDeviceContextService
import com.solrivia.mobile.js.AndroidLocalStorage
import com.solrivia.mobile.js.JavaScriptModules
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.runOnSdk
import com.solrivia.mobile.waitUntil
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class JavaScriptModulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Scripts the modules send back to the bundle, in order.
     */
    private val scripts = CopyOnWriteArrayList<String>()
    private val channel = DefaultWebViewChannel()
    private val registry = AdSessionRegistry()
    /**
     * Method, X-Token header and body of the last request that reached the server.
     */
    private var seen = ""
    /**
     * Completed when the /slow request reaches the server; the server then waits on `gate` before
     * answering.
     */
    private val arrived = CompletableDeferred<Unit>()
    private val gate = CompletableDeferred<Unit>()
    private lateinit var modules: JavaScriptModules

    /** The modules as SolriviaMobile.initialize builds them, over a server that echoes what it gets. */
    @Before
    fun build() {
        // A global holder, read by the app-data service for the app key.
        InitParamsHolder.params = InitParams("app-key")
        // /down throws, so fetch must answer with the error message; /slow signals `arrived` and
        // then blocks on `gate`, so the test can close the modules mid-request. Any other path
        // records the request and answers 201 "pong" with an X-Reply header.
        TestHttpEngine.engineFactory = {
            MockEngine { request ->
                when (request.url.encodedPath) {
                    "/down" -> throw IOException("unreachable")
                    "/slow" -> arrived.complete(Unit).also { gate.await() }
                }
                seen = "${request.method.value} ${request.headers["X-Token"]} ${request.body.toByteArray().decodeToString()}"
                respond("pong", HttpStatusCode.Created, headersOf("X-Reply", "yes"))
            }
        }
        // The registry is the test's own, so per-ad calls can be routed to sessions it registers.
        modules = JavaScriptModules(
            fetch = Fetch(),
            appDataService = AndroidAppDataService(app, InitParamsHolder),
            deviceDataService = DeviceDataServiceModule(AndroidDeviceDataService(app, InitParamsHolder.sdkPlugin)),
            adDialog = DefaultAdDialog(AndroidAdDialog(app, channel)),
            localStorage = AndroidLocalStorage(app),
            deviceContextService = AndroidDeviceContextService(app),
            application = AndroidApplication(app),
            webViewChannel = channel,
            storeKit = NoOpStoreKit(),
            adAttributionKit = NoOpAdAttributionKit(),
            adSessionRegistry = registry,
        )
    }

    @After
    fun tearDown() {
        // The factory is a global, so it is reset so later tests do not reach this server.
        modules.close()
        TestHttpEngine.engineFactory = null
    }

    /** Calls [method] as the engine does (props parsed from the bundle's JSON); the answer arrives later. */
    private fun start(method: String?, props: String? = "{}"): CompletableDeferred<String> {
        val answer = CompletableDeferred<String>()
        runOnSdk { modules.callMethod(method, props?.let(defaultJson::parseToJsonElement), { answer.complete(it) }, { scripts += it }) }
        return answer
    }

    /**
     * waitUntil runs first, so getCompleted never meets an unfinished deferred.
     */
    private fun CompletableDeferred<String>.answer(): String = also { waitUntil { it.isCompleted } }.getCompleted()

    private fun call(method: String?, props: String? = "{}"): String = start(method, props).answer()

    private fun json(payload: String): JsonObject = defaultJson.parseToJsonElement(payload).jsonObject

    /**
     * A string gives its content and any other primitive its JSON text: 201 gives "201", JSON null
     * gives "null", and a missing key gives Kotlin null.
     */
    private fun JsonObject.text(key: String): String? = get(key)?.jsonPrimitive?.let { if (it.isString) it.content else it.toString() }

    private fun JsonObject.texts(vararg keys: String): List<String?> = keys.map { text(it) }

    @Test
    fun setTimeoutAnswersAfterItsDelayAndCloseCancelsIt() {
        val started = System.nanoTime()
        assertEquals("{}", call("setTimeout", """{"milliseconds":150}"""))
        // 150 ms is 150,000,000 ns, so the answer came no sooner than the requested delay.
        assertTrue(System.nanoTime() - started >= 150_000_000)
        // Closing cancels the pending 300 ms timer; 800 ms later it still has no answer.
        val late = start("setTimeout", """{"milliseconds":300}""")
        modules.close()
        Thread.sleep(800)
        assertFalse(late.isCompleted)
    }

    @Test
    fun fetchSendsTheRequestAnswersTheResponseAndDrainsOnClose() {
        // The lowercase "post" reaches the server as POST, along with the header and body.
        val data = json(call("fetch", """{"url":"https://api.test/echo","method":"post","headers":{"X-Token":"t1"},"body":"ping"}"""))
            .getValue("data").jsonObject
        assertEquals("POST t1 ping", seen)
        assertEquals("201", data.text("status"))
        assertEquals("pong", data.text("body"))
        assertEquals("yes", data.getValue("headers").jsonObject.text("X-Reply"))
        // A missing url is answered as an error, without a request.
        assertEquals("""{"error":"url is missing"}""", call("fetch", """{"method":"GET"}"""))
        // The IOException's message is carried in the error answer.
        assertTrue(call("fetch", """{"url":"https://api.test/down"}""").contains("unreachable"))
        // A request in flight when the bridge closes still gets its answer.
        val slow = start("fetch", """{"url":"https://api.test/slow"}""")
        waitUntil { arrived.isCompleted }
        modules.close()
        // The server answers only after the close, and the answer still arrives.
        gate.complete(Unit)
        assertTrue(slow.answer().startsWith("""{"data":{"status":201"""))
    }

    @Test
    fun storesKeepValuesAndANullValueRemovesThem() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Both stores follow the same contract, but only localStorage writes to the default shared
        // preferences.
        for (store in listOf("localStorage", "inAppMemoryCache")) {
            assertEquals("{}", call("$store.setItem", """{"key":"k","value":"v1"}"""))
            assertEquals("""{"value":"v1"}""", call("$store.getItem", """{"key":"k"}"""))
            assertEquals(store == "localStorage", prefs.getString("k", null) == "v1")
            // Setting null removes the key: reading it gives a null value, and by the end of the
            // loop the preferences no longer hold "k".
            assertEquals("{}", call("$store.setItem", """{"key":"k","value":null}"""))
            assertEquals("""{"value":null}""", call("$store.getItem", """{"key":"k"}"""))
        }
        assertFalse(prefs.contains("k"))
    }

    @Test
    fun appDeviceAndContextServicesAnswerWhatTheDeviceReports() {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
            setNetworkOperatorName("Solnet")
            setNetworkOperator("310260")
        }
        // Needed so the connectivity manager reports the active network.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true),
        )
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57)
        shadowOf(app.getSystemService(SensorManager::class.java)).apply {
            addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
            addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        }
        // With capacity 57 and brightness 51, the context below reports 0.57 (57/100) and 0.2
        // (51/255).
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 51)

        val appData = json(call("appDataService.getAppData"))
        // The app key comes from InitParamsHolder and the bundle id is the package name.
        assertEquals(listOf("app-key", app.packageName, "android", SDK_VERSION), appData.texts("appKey", "bundle", "os", "sdkVersion"))

        val device = json(call("deviceDataService.getDeviceData", """{"adId":null}"""))
        assertEquals(
            listOf("Solnet", "310-260", "2", Build.MANUFACTURER, Build.MODEL, "android", Build.VERSION.RELEASE, Locale.getDefault().language, "sdk"),
            device.texts("carrier", "mccMnc", "connectionType", "manufacturer", "model", "os", "osVersion", "language", "mediation"),
        )
        assertEquals(app.resources.displayMetrics.widthPixels.toString(), device.text("width"))
        assertFalse(device.text("userAgent").isNullOrEmpty())
        // No Google Play services here: no advertising or App Set id.
        assertEquals(listOf("null", "null"), device.texts("adId", "appSetId"))

        val context = json(call("deviceContextService.getDeviceContext")).getValue("deviceContext").jsonObject
        val ext = context.getValue("ext").jsonObject
        // The sensor types are listed as "1,4" (accelerometer, gyroscope), although the gyroscope
        // was added first.
        assertEquals(listOf("0.57", "0.2", "1,4"), ext.texts("batteryLevel", "brightness", "sensorTypes"))
        // Only the fingerprint's length, 64 characters, is checked.
        assertEquals(64, ext.text("sensorFingerprint")!!.length)
        // Languages is a JSON array holding the default locale's language tag.
        assertEquals("[\"${Locale.getDefault().toLanguageTag()}\"]", ext["languages"].toString())
        assertEquals(app.applicationInfo.minSdkVersion.toString(), context.getValue("appExt").jsonObject.text("min_api_level"))
    }

    @Test
    fun applicationOpenUrlStartsAViewIntent() {
        // Opens the URL with an ACTION_VIEW intent; a missing url is answered as an error.
        assertEquals("{}", call("application.openUrl", """{"url":"https://advertiser.test/p"}"""))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://advertiser.test/p", intent.action to intent.dataString)
        assertEquals("""{"error":"url is missing"}""", call("application.openUrl", "{}"))
    }

    @Test
    fun webViewChannelCarriesCommandsBetweenBundleAndCreative() {
        // Subscribing from the bundle answers at once.
        assertEquals("{}", call("webViewChannel.subscribe"))
        val subscribed = CompletableDeferred<Unit>()
        // Collects the first command emitted on the channel; `subscribed` marks the moment the
        // collector is attached, so the command sent next cannot be emitted before anyone listens.
        val received = CoroutineScope(Dispatchers.IO).async { channel.commands.onSubscription { subscribed.complete(Unit) }.first() }
        waitUntil { subscribed.isCompleted }
        assertEquals("{}", call("webViewChannel.sendCommand", """{"action":"mute","payload":"1"}"""))
        waitUntil { received.isCompleted }
        assertEquals(WebViewChannel.Command("mute", "1"), received.getCompleted())
        // Without a bound root, a creative's command goes to the bundle's global channel.
        channel.receiveCommand(WebViewChannel.Command("close", "a`b"))
        waitUntil { scripts.isNotEmpty() }
        // The backtick in the payload is escaped with a backslash, so it cannot end the template
        // literal it is written into.
        assertEquals("webViewChannel.receiveCommand(`close`, `a\\`b`);", scripts.last())
    }

    @Test
    fun adDialogLoadsShowsDismissesAndSendsItsEventsToTheBundle() {
        // This class never empties the shared page list, so the dialog's page index is whatever
        // the list size is now.
        val page = PageShadow.pages.size
        val loading = start("adDialog.load", """{"adId":null,"scenes":[{"type":"WebView","html":"<p>ad</p>"}]}""")
        finishPage(page)
        // The load answers only once its page has finished.
        assertEquals("{}", loading.answer())
        assertEquals("{}", call("adDialog.switchScene", """{"scene":0}"""))
        assertEquals("{}", call("adDialog.show", """{"preventSystemClose":false}"""))
        // Showing publishes the loaded scene to InterstitialAdActivity.
        assertEquals(1, InterstitialAdActivity.scenes?.size)
        assertEquals("{}", call("adDialog.dismiss"))
        // After dismiss, show still answers "{}" but reports "nothing loaded" through a showError
        // script sent to the bundle, which runs only if adDialogEvents exists.
        assertEquals("{}", call("adDialog.show"))
        waitUntil { scripts.isNotEmpty() }
        assertEquals(
            "typeof adDialogEvents !== 'undefined' && adDialogEvents.dispatch(`{\"event\":\"showError\",\"error\":\"nothing loaded\"}`);",
            scripts.single(),
        )
        // A load with no scenes is refused.
        assertEquals("""{"error":"scenes is empty"}""", call("adDialog.load", """{"scenes":[]}"""))
    }

    @Test
    fun perAdCallsReachTheirSessionAndBadCallsAnswerErrors() {
        val controller = AdViewController()
        var switched: Int? = null
        controller.onSwitch = { switched = it }
        controller.onDismiss = { switched = -1 }
        val adChannel = DefaultWebViewChannel()
        // Registers a session under "a1", so calls carrying that adId reach this controller.
        registry.register("a1", AdModuleSet(DefaultAdDialog(AndroidAdDialog(app, adChannel)), controller, adChannel, NoOpStoreKit(), NoOpAdAttributionKit()))
        assertEquals("{}", call("adViewController.switchScene", """{"adId":"a1","scene":2}"""))
        assertEquals(2, switched)
        assertEquals("{}", call("adViewController.dismiss", """{"adId":"a1"}"""))
        assertEquals(-1, switched)
        // Without an adId, per-ad modules cannot be found.
        assertEquals("""{"error":"adViewController is not available"}""", call("adViewController.switchScene", """{"scene":1}"""))
        registry.unregister("a1")
        // After unregistering, calls for "a1" are refused as destroyed.
        assertEquals("""{"error":"ad session 'a1' is destroyed"}""", call("adViewController.dismiss", """{"adId":"a1"}"""))
        assertEquals("""{"error":"method 'adService.nope' is not found"}""", call("adService.nope"))
        // A null method name is reported as 'null' not found.
        assertEquals("""{"error":"method 'null' is not found"}""", call(null, null))
        // A non-numeric delay is answered as an error instead of scheduling a timer.
        assertTrue(call("setTimeout", """{"milliseconds":"soon"}""").startsWith("""{"error":"""))
    }

    @Test
    fun storeKitAndAdAttributionKitAckOrReportBadParams() {
        // Each of these acks with "{}" when given parameters, and refuses null parameters as empty
        // or invalid.
        for (method in listOf("storeKit.showProductPage", "storeKit.showOverlay", "storeKit.trackImpression", "adAttributionKit.beginView", "adAttributionKit.handleTap")) {
            assertEquals(method, "{}", call(method, """{"parameters":{"version":"4.0","jws":"x"}}"""))
            assertEquals(method, """{"error":"params is empty or invalid"}""", call(method, """{"parameters":null}"""))
        }
        // These take no parameters and ack with "{}".
        for (method in listOf("storeKit.dismissOverlay", "storeKit.dismissProductPage", "adAttributionKit.endView")) {
            assertEquals(method, "{}", call(method))
        }
    }
}
