/*
 * Builds an ad view from a scene. The constructor lays out one native button per ButtonProps
 * element in a top-end row. load creates the WebView, wires the MRAID and Solrivia interfaces and
 * the web client to the view's callback properties, then suspends until the client reports finish
 * or error. destroy tears down the WebView and interfaces and detaches the view. After destroy,
 * load fails at once and AdChoices are not redrawn.
 */
package com.solrivia.mobile.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.ads.mraid.MraidEnv
import com.solrivia.mobile.ads.scene.ButtonAction
import com.solrivia.mobile.ads.scene.ButtonProps
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.ktx.dpToPx
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Renders one [WebViewScene]: its HTML creative in an [AdWebView] with the MRAID and Solrivia
 * JavaScript interfaces, and its button elements as native views over it.
 *
 * Callbacks run on the main thread.
 */
@SuppressLint("ViewConstructor")
open class AdView(
    context: Context,
    private val scene: WebViewScene,
    private val webViewChannel: WebViewChannel,
    private val isFullScreen: Boolean = false,
    private val createJsInterface: (WebView) -> BaseMraidJsInterface = ::BaseMraidJsInterface,
) : FrameLayout(context) {

    /**
     * load answers with one of these; a LoadSuccess carries this same view.
     */
    sealed class LoadResult

    data class LoadSuccess(val view: AdView) : LoadResult()

    data class LoadFailure(val error: String) : LoadResult()

    /** A button element was tapped; gets the element's index in the scene. */
    var onClick: ((Int) -> Unit)? = null
    var onCloseClick: (() -> Unit)? = null
    /**
     * Receives the scene's AdChoices URL when the icon is tapped.
     */
    var onAdChoicesClick: ((String) -> Unit)? = null
    var onWebViewNavigationBlocked: ((String) -> Unit)? = null
    /** The user opened a link in the creative. */
    var onWebViewClick: ((String) -> Unit)? = null
    var onSwitchScene: ((Int) -> Unit)? = null

    /** Where the AdChoices icon goes; null shows none. */
    var adChoicesPlacement: AdChoicesPlacement? = null
        set(value) {
            field = value
            // Every assignment, even of the same value, removes the icon and redraws it.
            updateAdChoices()
        }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var webView: AdWebView? = null
    private var solriviaJsInterface: SolriviaJsInterface? = null
    private var adChoicesView: View? = null
    private val closeButtons = mutableListOf<View>()
    /**
     * Set only by destroy; load and updateAdChoices check it.
     */
    private var destroyed = false

    /** The scene's button elements, in a row at the top end. */
    private val controls = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        // The interstitial draws edge to edge, so its buttons keep clear of the system bars.
        fitsSystemWindows = isFullScreen
    }

    init {
        // The index counts every element, not only buttons, so onClick gets the element's position
        // in the scene's list.
        scene.elements.orEmpty().forEachIndexed { index, element ->
            if (element is ButtonProps) controls.addView(createButton(index, element), buttonLayout())
        }
        addView(controls, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }

    /**
     * Loads the creative and waits until the page has loaded or failed. A failed or cancelled load
     * destroys the view.
     */
    suspend fun load(): LoadResult {
        if (destroyed) return LoadFailure("AdView is destroyed")
        val scripts = ScriptSource(context)
        val (solriviaScript, mraidScript) =
            try {
                // Both scripts are fetched before any WebView exists, so a failure here leaves
                // nothing to release.
                scripts.getSolriviaScript() to scripts.getMraidScript()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                return LoadFailure("creative scripts unavailable: ${e.message}")
            }

        val webView = AdWebView(context)
        this.webView = webView
        webView.setBackgroundColor(Color.TRANSPARENT)
        // Routed through onMain so the listener runs on the main thread whatever thread reports
        // the block.
        webView.onNavigationBlocked = { _, url -> onMain { onWebViewNavigationBlocked?.invoke(url.orEmpty()) } }

        val mraid = createJsInterface(webView)
        mraid.onOpen = { url -> if (url != null) onMain { onWebViewClick?.invoke(url) } }
        mraid.onClose = { onMain { onCloseClick?.invoke() } }
        webView.addJavascriptInterface(mraid, MRAID_JS_INTERFACE)

        val solrivia = SolriviaJsInterface(solriviaScript, webView, webViewChannel)
        solriviaJsInterface = solrivia
        solrivia.onSwitchScene = { onSwitchScene?.invoke(it) }
        solrivia.onClose = { onCloseClick?.invoke() }
        solrivia.onNativeCloseVisible = { visible ->
            closeButtons.forEach { it.visibility = if (visible) View.VISIBLE else View.GONE }
        }
        webView.addJavascriptInterface(solrivia, SOLRIVIA_JS_INTERFACE)

        val env = InitParamsHolder.ifa.let { ifa ->
            MraidEnv(context.packageName, ifa.orEmpty(), limitAdTracking = ifa.isNullOrBlank())
        }
        val client = MraidWebViewClient(env, mraidScript, LOAD_TIMEOUT_MS)
        client.onOpenExternalLink = { url -> if (url != null) onWebViewClick?.invoke(url) }
        webView.webViewClient = client
        // Inserted at index 0, below the button row added in init, so the buttons draw over the
        // creative.
        addView(webView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        return suspendCancellableCoroutine { cont ->
            client.onFinishLoading = {
                solrivia.onReady()
                mraid.onReady()
                if (cont.isActive) cont.resume(LoadSuccess(this))
            }
            // Both callbacks check cont.isActive, so a later finish or error, or one after
            // cancellation, does not resume again.
            client.onError = { error ->
                // Nobody keeps a failed view, so it is released here.
                destroy()
                if (cont.isActive) cont.resume(LoadFailure(error))
            }
            // The cancellation handler can run on any thread, so destroy is sent to the main
            // thread.
            cont.invokeOnCancellation { onMain { destroy() } }
            // The HTML loads only after the handlers are in place, so an early finish or error is
            // not missed.
            webView.loadDataWithBaseURL(BASE_URL, scene.html, "text/html", "UTF-8", null)
        }
    }

    /** Releases the WebView and its interfaces; later calls do nothing. */
    fun destroy() {
        if (destroyed) return
        // The flag is set first, so a repeated or nested call returns at once.
        destroyed = true
        solriviaJsInterface?.destroy()
        solriviaJsInterface = null
        webView?.release()
        webView = null
        // Removes the WebView, the button row and any AdChoices icon.
        removeAllViews()
        (parent as? ViewGroup)?.removeView(this)
    }

    private fun onMain(block: () -> Unit) {
        // On the main thread the block runs inline; from any other thread it is posted and runs
        // later.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /**
     * Square buttons are BUTTON_DP on a side with a MARGIN_DP end gap; both are converted by
     * dpToPx and truncated to whole pixels.
     */
    private fun buttonLayout() = (BUTTON_DP.dpToPx(context).toInt()).let {
        LinearLayout.LayoutParams(it, it).apply { marginEnd = MARGIN_DP.dpToPx(context).toInt() }
    }

    private fun createButton(index: Int, props: ButtonProps): View =
        TextView(context).apply {
            val isClose = props.action == ButtonAction.CLOSE
            text = if (isClose) "\u2715" else "\u203A"
            gravity = Gravity.CENTER
            // The tint's channels are packed into an ARGB int; with no tint the text is white.
            setTextColor(props.tintColor?.let { Color.argb(it.alpha, it.red, it.green, it.blue) } ?: Color.WHITE)
            setBackgroundColor(BUTTON_BACKGROUND)
            // Only close buttons are tracked, so that onNativeCloseVisible can toggle them.
            if (isClose) closeButtons.add(this)
            setOnClickListener {
                onClick?.invoke(index)
                // onClick fires first for every button. A close button then also fires
                // onCloseClick unless disableDefaultBehavior is true, with null counting as false.
                if (isClose && props.disableDefaultBehavior != true) onCloseClick?.invoke()
            }
        }

    private fun updateAdChoices() {
        // The old icon is removed on every call. A new one is drawn only when there is a
        // placement, a scene AdChoices URL and a view not yet destroyed.
        adChoicesView?.let { removeView(it) }
        adChoicesView = null
        val placement = adChoicesPlacement ?: return
        val url = scene.adChoicesUrl ?: return
        if (destroyed) return
        val size = ADCHOICES_DP.dpToPx(context).toInt()
        adChoicesView = TextView(context).apply {
            text = "i"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(BUTTON_BACKGROUND)
            contentDescription = "AdChoices"
            setOnClickListener { onAdChoicesClick?.invoke(url) }
        }.also { addView(it, LayoutParams(size, size, placement.gravity)) }
    }

    companion object {
        /** Names the creative-side scripts reach the native interfaces under. */
        const val SOLRIVIA_JS_INTERFACE = "SolriviaJsInterface"
        const val MRAID_JS_INTERFACE = "MraidJsInterface"

        /** A hierarchical base, so a creative's relative `mraid.js` request reaches [MraidWebViewClient]. */
        private const val BASE_URL = "https://localhost/"
        /**
         * The timeout load hands to MraidWebViewClient.
         */
        private const val LOAD_TIMEOUT_MS = 10_000L
        private const val BUTTON_DP = 32
        private const val MARGIN_DP = 4
        private const val ADCHOICES_DP = 16
        /**
         * Semi-transparent black in ARGB: alpha 0x66, which is 102 of 255, with every color
         * channel zero.
         */
        private const val BUTTON_BACKGROUND = 0x66000000
    }
}
