/*
 * Drives the creative-facing parts of the ad layer directly. The solrivia.js and solrivia_mraid.js
 * assets run in a Rhino scope that plays the page, and pageView routes the SDK's
 * evaluateJavascript calls into that same scope. Commands therefore travel both ways through the
 * JS interfaces and DefaultWebViewChannel. Other tests call the callbacks of MraidWebViewClient,
 * AdWebViewClient and AdWebView by hand with built requests, taps and errors. They step
 * Robolectric's main-looper clock to check tap windows, load timeouts and renderer loss. Each test
 * instance enters one Rhino context on the test thread and exits it after the test.
 */
package com.solrivia.mobile.ads

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.solrivia.mobile.ads.mraid.MraidEnv
import com.solrivia.mobile.ads.mraid.OrientationProperties
import com.solrivia.mobile.ads.scene.ClickBrowserSerializer
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.ktx.pxToDp
import com.solrivia.mobile.runOnSdk
import com.solrivia.mobile.waitUntil
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context as Rhino
import org.mozilla.javascript.ScriptableObject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The creative side as a page calls it: solrivia.js and solrivia_mraid.js run in Rhino, standing in for the WebView's JS. */
@RunWith(RobolectricTestRunner::class)
class CreativeInterfacesTest {
    /**
     * The activity is brought up to resumed; exit takes it through pause, stop and destroy.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup()
    /**
     * Rhino.enter ties the context to the current thread, so every eval must come from the test
     * thread; with primitive wrapping off, Java strings and numbers reach JS as JS primitives.
     */
    private val cx = Rhino.enter().apply {
        languageVersion = Rhino.VERSION_ES6
        wrapFactory.isJavaPrimitiveWrap = false
    }
    /**
     * Makes window the global object, so the scripts' window references resolve in Rhino.
     */
    private val scope = cx.initStandardObjects().also { cx.evaluateString(it, "var window = this;", "page", 1, null) }

    /** The WebView whose scripts run in the Rhino page. */
    private val pageView = object : WebView(activity.get()) {
        // Each script the SDK sends to the page is evaluated synchronously in the Rhino scope, and
        // the result callback is never called.
        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            eval(script)
        }
    }

    @After
    fun exit() {
        Rhino.exit()
        activity.pause().stop().destroy()
    }

    /**
     * Converts the result with Rhino's toString, so the assertions compare the JS string forms.
     */
    private fun eval(js: String): String = Rhino.toString(cx.evaluateString(scope, js, "page", 1, null))

    /**
     * Exposes a Java object to the page as a global under the given name.
     */
    private fun bind(name: String, target: Any) = ScriptableObject.putProperty(scope, name, Rhino.javaToJS(target, scope))

    private fun asset(name: String) = activity.get().assets.open(name).bufferedReader().readText()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A minimal request in which only the URL, the main-frame flag and the gesture flag vary
     * between cases.
     */
    private fun request(url: String, mainFrame: Boolean, gesture: Boolean = false) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A single ACTION_UP at time zero is enough to count as a tap for AdWebView's tap window.
     */
    private fun tap(view: View) = view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))

    @Test
    fun solriviaJsCarriesCommandsSceneSwitchesAndCloseBetweenCreativeAndSdk() {
        val channel = DefaultWebViewChannel()
        val bundle = CopyOnWriteArrayList<String>()
        // Collects each script the channel hands to the bundle side; join waits until the
        // subscription is in place.
        runOnSdk { channel.subscribe({}, { bundle += it }).join() }
        // Sets the JS expression that the outgoing command scripts call into.
        channel.bindJsRoot("adServiceRegistry.get(`a1`)")
        val calls = mutableListOf<String>()
        val solrivia = SolriviaJsInterface(asset("solrivia.js"), pageView, channel).apply {
            onSwitchScene = { calls += "scene $it" }
            onClose = { calls += "close" }
            onNativeCloseVisible = { calls += "closeVisible $it" }
        }
        bind("SolriviaJsInterface", solrivia)
        activity.get().setContentView(pageView)
        // onReady followed by idle lets the interface put solrivia.js into the page; the later
        // evals depend on the solrivia global it defines.
        solrivia.onReady()
        idle()
        eval("var got = []; solrivia.addEventListener('command', function (a, p) { got.push(a + ':' + p); });")
        // Of these calls, only sendCommand crosses to the bundle, as one script built from the
        // bound root with the payload JSON in template literals; the rest land in the native
        // callbacks.
        eval("solrivia.sendCommand('close', {reason: 'x'}); solrivia.switchScene(2); solrivia.switchScene('3'); solrivia.close(); solrivia.setNativeCloseVisible(0);")
        waitUntil { bundle.isNotEmpty() }
        assertEquals("adServiceRegistry.get(`a1`)?.receiveWebViewCommand(`close`, `{\"reason\":\"x\"}`);", bundle.single())
        // A command from the SDK reaches the listener registered in the page with its action and
        // payload.
        runOnSdk { channel.sendCommand(defaultJson.parseToJsonElement("""{"action":"play","payload":"now"}"""), {}).join() }
        waitUntil { eval("got.join()") == "play:now" }
        // What the native side takes from any caller: doubles and non-numeric strings; a missing action or scene is rejected.
        solrivia.switchScene(1.0)
        solrivia.switchScene("x")
        solrivia.switchScene(null as String?)
        solrivia.sendCommand(null, "p")
        idle()
        // Trace: '3' becomes scene 3, 1.0 becomes scene 1, 'x' becomes scene 0, the null scene
        // adds nothing, and setNativeCloseVisible(0) arrives as false.
        assertEquals(listOf("scene 2", "scene 3", "close", "closeVisible false", "scene 1", "scene 0"), calls)
        // The null action did not reach the bundle either.
        assertEquals(1, bundle.size)
        val reported = mutableListOf<String>()
        // The reporter passes each distinct reason on once, so the repeated "a" is dropped.
        BridgeRejectReporter { reported += it }.apply { reject("a"); reject("a"); reject("b") }
        assertEquals(listOf("a", "b"), reported)
    }

    @Test
    fun mraidJsIsServedOnceWithItsEnvironmentAndAnswersFromTheNativeSide() {
        val client = MraidWebViewClient(MraidEnv("com.app", "ifa-1", coppa = true), asset("solrivia_mraid.js"))
        var injected = 0
        client.onMraidScriptInjected = { injected++ }
        val mraid = BaseMraidJsInterface(pageView)
        var orientation: OrientationProperties? = null
        val native = mutableListOf<String>()
        mraid.onOrientationPropertiesChange = { orientation = it }
        mraid.onOpen = { native += "open $it" }
        mraid.onClose = { native += "close" }
        bind("MraidJsInterface", mraid)
        // Only the first mraid.js request gets the script; the match ignores case, a repeat gets
        // an empty body, and other URLs return null and load normally.
        eval(client.shouldInterceptRequest(pageView, request("https://localhost/mraid.js", false))!!.data.reader().readText())
        assertEquals(0, client.shouldInterceptRequest(pageView, request("https://localhost/MRAID.js", false))!!.data.available())
        assertNull(client.shouldInterceptRequest(pageView, request("https://localhost/creative.js", false)))
        // onMraidScriptInjected fires only for the copy that was served.
        assertEquals(1, injected)
        // MRAID_ENV carries the values given to MraidEnv, and the script reports version 3.0.
        assertEquals("com.app ifa-1 true 3.0", eval("[MRAID_ENV.appId, MRAID_ENV.ifa, MRAID_ENV.coppa, mraid.getVersion()].join(' ')"))

        eval("var events = []; ['ready', 'error', 'stateChange', 'viewableChange', 'sizeChange', 'exposureChange'].forEach(function (e) {" +
            " mraid.addEventListener(e, function () { events.push(e + JSON.stringify([].slice.call(arguments))); }); });")
        // Before onReady the state is loading and the default position is an empty object.
        assertEquals("loading {}", eval("mraid.getState() + ' ' + JSON.stringify(mraid.getDefaultPosition())"))
        mraid.onReady()
        activity.get().setContentView(pageView)
        // Idles 100 ms of looper time so the layout and state updates posted after attaching can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Robolectric gives a WebView no frame: the max size falls back to the screen, the positions are empty rects.
        val screen = activity.get().resources.displayMetrics.let { listOf(it.widthPixels, it.heightPixels).map { px -> pxToDp(px, activity.get()) } }
        assertEquals(
            "default ${screen.joinToString(",", "[", "]")} ${screen.joinToString(",", "[", "]")} {\"x\":0,\"y\":0,\"width\":0,\"height\":0} 0 portrait false",
            eval("var m = mraid.getMaxSize(), s = mraid.getScreenSize(), o = mraid.getCurrentAppOrientation(); [mraid.getState(), JSON.stringify([m.width, m.height])," +
                " JSON.stringify([s.width, s.height]), JSON.stringify(mraid.getDefaultPosition()), mraid.getCurrentPosition().width, o.orientation, o.locked].join(' ')"),
        )
        // The sizeChange event carries the size of the WebView's parent, so the expected text is
        // built from the parent's width and height.
        val parent = pageView.parent as View
        assertEquals(
            "ready[] | sizeChange[${parent.width},${parent.height}] | viewableChange[false] | exposureChange[0,null,null]",
            eval("events.join(' | ')"),
        )
        // open and close go to the native callbacks, while expand only raises a not_implemented
        // error event.
        eval("events = []; mraid.setOrientationProperties({allowOrientationChange: false, forceOrientation: 'landscape'}); mraid.open('https://adv.test/'); mraid.close(); mraid.expand();")
        assertEquals(OrientationProperties(false, OrientationProperties.Orientation.LANDSCAPE), orientation)
        assertEquals(listOf("open https://adv.test/", "close"), native)
        // Replacing the content view detaches pageView, which moves the state to hidden.
        activity.get().setContentView(View(activity.get()))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("error[\"not_implemented\",\"expand\"] | stateChange[\"hidden\"] | hidden", eval("events.concat([mraid.getState()]).join(' | ')"))
    }

    @Test
    fun mraidOpenNeedsARecentTap() {
        // open is checked against taps on the view: it is blocked before any tap, passes within
        // TAP_WINDOW_MS after one, and is blocked again once that window has passed.
        val view = AdWebView(activity.get())
        val mraid = BaseMraidJsInterface(view)
        val seen = mutableListOf<String>()
        view.onNavigationBlocked = { trigger, url -> seen += "blocked $trigger $url" }
        mraid.onOpen = { seen += "open $it" }
        mraid.open("https://adv.test/1")
        tap(view)
        mraid.open("https://adv.test/2")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdWebView.TAP_WINDOW_MS + 1))
        mraid.open("https://adv.test/3")
        assertEquals(listOf("blocked mraid.open https://adv.test/1", "open https://adv.test/2", "blocked mraid.open https://adv.test/3"), seen)
    }

    @Test
    fun aSceneWithoutAClickBrowserReadsBackAsWritten() {
        // A null click browser encodes to a form that decodes back to null, and a scene without
        // one round-trips to an equal value.
        val written = defaultJson.encodeToString(ClickBrowserSerializer, null)
        assertNull(defaultJson.decodeFromString(ClickBrowserSerializer, written))
        assertEquals(WebViewScene("<p>ad</p>"), defaultJson.decodeFromString<WebViewScene>(defaultJson.encodeToString(WebViewScene("<p>ad</p>"))))
    }

    @Test
    fun adWebViewClientBlocksMainFrameNavigationAndHandsTappedLinksOn() {
        val view = AdWebView(activity.get())
        val client = AdWebViewClient()
        val seen = mutableListOf<String>()
        view.onNavigationBlocked = { trigger, url -> seen += "blocked $trigger $url" }
        client.onOpenExternalLink = { seen += "open $it" }
        // A main-frame request to another origin gets an empty 204 and is reported as blocked; a
        // data: main frame and subresources return null and load normally.
        val response = client.shouldInterceptRequest(view, request("https://other.test/", true))!!
        assertEquals(204 to 0, response.statusCode to response.data.available())
        assertNull(client.shouldInterceptRequest(view, request("data:text/html,ad", true)))
        assertNull(client.shouldInterceptRequest(view, request("https://cdn.test/a.png", false)))
        // A link flagged with a gesture opens externally and one without is blocked, but the
        // deprecated String overload is let through after a tap on the view.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://adv.test/1", true, gesture = true)))
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://adv.test/2", true)))
        tap(view)
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(view, "https://adv.test/3"))
        assertEquals(
            listOf("blocked intercept https://other.test/", "open https://adv.test/1", "blocked override https://adv.test/2", "open https://adv.test/3"),
            seen,
        )
    }

    /**
     * Carries a chosen error code, which shows up in the timeout's failure list.
     */
    private class Failed(private val code: Int) : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "failed"
    }

    /**
     * Reports a crashed renderer.
     */
    private class Gone : RenderProcessGoneDetail() {
        override fun didCrash() = true
        override fun rendererPriorityAtExit() = 0
    }

    @Test
    fun adWebViewClientReportsATimeoutWithTheFailedResourcesAndALostRenderer() {
        val events = mutableListOf<String>()
        // Each client starts a page load when it is built, which arms its timeout; every client
        // appends to the same events list.
        fun client(view: WebView, timeout: Long? = 5_000) = AdWebViewClient(timeout).apply {
            onError = { events += it }
            onFinishLoading = { events += "loaded" }
            onPageStarted(view, "https://localhost/", null)
        }
        val slow = AdWebView(activity.get())
        val timingOut = client(slow)
        // A second start posts a second timer; the load still times out once.
        timingOut.onPageStarted(slow, "https://localhost/", null)
        // Each failure is listed as its host with the error code or HTTP status, and the repeated
        // a.test failure appears only once.
        timingOut.onReceivedError(slow, request("https://a.test/x.js", false), Failed(-2))
        timingOut.onReceivedHttpError(slow, request("https://b.test/y.png", false), WebResourceResponse(null, null, 404, "Not Found", null, null))
        timingOut.onReceivedError(slow, request("https://a.test/x.js", false), Failed(-2))
        // At 4999 ms nothing has fired; the next millisecond triggers the timeout, and the later
        // onPageFinished adds no "loaded".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4_999))
        assertEquals(emptyList<String>(), events)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        timingOut.onPageFinished(slow, "https://localhost/")
        assertEquals(listOf("WebView load timed out in 5000 ms; failed=a.test:-2,b.test:404"), events)
        // On timeout the client also destroys the WebView.
        assertTrue(shadowOf(slow).wasDestroyCalled())

        val loaded = AdWebView(activity.get())
        // A page that finished loading reports "loaded"; a renderer lost after that is still
        // handled (true) but adds no error.
        client(loaded).apply {
            onPageCommitVisible(loaded, "https://localhost/")
            onPageFinished(loaded, "https://localhost/")
            assertTrue(onRenderProcessGone(loaded, Gone()))
        }
        val lost = AdWebView(activity.get())
        // A renderer lost before the load is reported once, not again when the timeout elapses.
        client(lost).apply {
            assertTrue(onRenderProcessGone(lost, Gone()))
            assertTrue(onRenderProcessGone(lost, Gone()))
        }
        // Idling past the timeout adds no timeout error for lost; drop(1) skips the earlier
        // timeout entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_000))
        assertEquals(listOf("loaded", "WebView render process gone (didCrash=true)"), events.drop(1))
    }
}
