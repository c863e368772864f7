package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.BidResult
import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.ClickManager
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.OneShotAnswer
import com.solrivia.mobile.ResponseData
import com.solrivia.mobile.SplitBidFlow
import com.solrivia.mobile.TestModeHelper
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.ads.CreativeLog
import com.solrivia.mobile.ads.DeviceDataService
import com.solrivia.mobile.ads.renderWithFallback
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.solriviaMain
import com.solrivia.mobile.solriviaNowMs
import com.solrivia.mobile.blockedClickDetail
import com.solrivia.mobile.js.AdSessionHandle
import com.solrivia.mobile.js.modules.AdViewController
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Base for interstitial ads: bids, loads and shows a creative in an [AdDialog] and reports
 * analytics through [AdService].
 */
open class InterstitialAdBase internal constructor(
    internal val adDialog: AdDialog,
    private val adViewController: AdViewController,
    private val deviceDataService: DeviceDataService,
    private val session: AdSessionHandle,
    private val testModeHelper: TestModeHelper,
    private val clickManager: ClickManager,
) {

    /** Winning bid result held by the split bid flow. */
    internal data class ShowDescriptor(val result: AdService.Result.Success)

    var onFailed: ((String) -> Unit)? = null
    var onLoaded: (() -> Unit)? = null
    var onClicked: (() -> Unit)? = null
    var onDisplayed: (() -> Unit)? = null
    open var onClosed: (() -> Unit)? = null

    /** Whether ads are requested as rewarded. */
    open val isRewarded: Boolean = false

    /**
     * Work runs on its own scope, separate from analytics. destroy() can then cancel rendering at
     * once and still flush the logs already queued on reportScope.
     */
    private val coroutineScope = CoroutineScope(solriviaMain + CoroutineName("SolriviaInterstitialAdBase") + SupervisorJob() + crashHandler)
    internal val reportScope = CoroutineScope(solriviaMain + CoroutineName("SolriviaInterstitialReport") + SupervisorJob() + crashHandler)
    internal val adService: AdService by lazy {
        AdService(SolriviaMobileInternal.instance, session)
    }

    private val splitBidFlow: SplitBidFlow<ShowDescriptor> by lazy {
        SplitBidFlow(
            coroutineScope,
            adService,
            ::flowLog,
            { isDestroyed },
            { error -> onFailed?.invoke(error) },
            ::startSplitRender,
            { if (adShowing) AD_SHOWING_ERROR else null },
        )
    }
    @Volatile
    private var isDestroyed = false
    @Volatile
    private var instanceCreated = false

    /** Render of the loaded creative, awaited by [show]. */
    @Volatile
    private var creativeJob: Deferred<AdDialog.LoadResult>? = null
    @Volatile
    private var adShowing = false
    @Volatile
    private var closeReported = false
    @Volatile
    private var displayReported = false

    init {
        // The controller's scene-switch and dismiss requests are routed to this instance from
        // construction on.
        adViewController.onSwitch = ::switchScene
        adViewController.onDismiss = ::dismiss
    }

    internal fun dismiss() {
        adDialog.dismiss()
    }

    /** Creates the instance on the service once; failures are ignored. */
    private suspend fun ensureInstance() {
        if (instanceCreated || isDestroyed) return
        try {
            adService.createInstance()
            instanceCreated = true
        } catch (e: CancellationException) {
            // This rethrows only if the calling coroutine itself is cancelled. A
            // CancellationException from createInstance while the caller is active is swallowed
            // like any other failure. instanceCreated stays false, so the next call retries.
            coroutineContext.ensureActive()
        } catch (_: Throwable) {
            // Defer: retried on the next load/show.
        }
    }

    /** Fire-and-forget analytics event on the report scope. */
    internal fun flowLog(event: String, detail: String? = null) {
        // The timestamp is taken before launching, so the event carries the call time rather than
        // the time the report coroutine runs.
        val timestamp = solriviaNowMs()
        reportScope.launch { adService.sendLog(event, null, null, timestamp, detail) }
    }

    /** Like [flowLog], then flushes the pending logs. */
    private fun flowLogNow(event: String, detail: String? = null) {
        val timestamp = solriviaNowMs()
        reportScope.launch {
            adService.sendLog(event, null, null, timestamp, detail)
            adService.flushLogs()
        }
    }

    /** Renders [loadResult]'s scenes (with fallback) into [adDialog] and reports the outcome. */
    internal suspend fun loadDialog(loadResult: AdService.LoadResult): AdDialog.LoadResult {
        flowLog("render-start")
        val events = buildDialogEvents(loadResult)
        val result = adService.renderWithFallback(
            loadResult.scenes,
            loadResult.fallbackScene,
            { it is AdDialog.LoadSuccess },
            { (it as? AdDialog.LoadFailure)?.error },
        ) { adDialog.load(AdDialog.LoadProps(it), events) }
        when (result) {
            is AdDialog.LoadSuccess -> flowLog("render-success")
            is AdDialog.LoadFailure -> flowLog("render-failure", result.error)
        }
        try {
            onLoaded?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            flowLog("publisher-callback-threw", "onLoaded: ${e.message}")
            rethrowToHost(e)
        }
        // This is reached whichever branch the render took.
        adService.onAdLoad()
        return result
    }

    /** Logs a bad creative, then reports impression and close (each at most once). */
    internal suspend fun reportBadCreative(reason: String) {
        // The impression is reported before the close. Each is skipped if it was already sent for
        // this creative.
        CreativeLog.badCreative(adService, reason)
        reportDisplayed()
        reportClosed()
    }

    /** Ends the showing state and reports the close once: analytics plus [onClosed]. */
    internal fun reportClosed() {
        // This is cleared on every call, even when the close was already reported, so later bids
        // are not refused.
        adShowing = false
        if (!closeReported) {
            closeReported = true
            flowLog("close")
            reportScope.launch { adService.onAdClose() }
            try {
                onClosed?.invoke()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                flowLog("publisher-callback-threw", "onClosed: ${e.message}")
                rethrowToHost(e)
            }
        }
    }

    /** Reports the impression once: analytics plus [onDisplayed]. */
    internal fun reportDisplayed() {
        if (!displayReported) {
            displayReported = true
            flowLog("impression")
            reportScope.launch { adService.onAdDisplay() }
            try {
                onDisplayed?.invoke()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                flowLog("publisher-callback-threw", "onDisplayed: ${e.message}")
                rethrowToHost(e)
            }
        }
    }

    /** [show] without a loaded creative: reports the failure. */
    private suspend fun reportShowWithoutLoad() {
        try {
            ensureInstance()
        } catch (_: CancellationException) {
            coroutineContext.ensureActive()
        }
        flowLog("show-request")
        flowLog("render-failure", "not loaded")
        try {
            onFailed?.invoke("not loaded")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            flowLog("publisher-callback-threw", "onFailed: ${e.message}")
            rethrowToHost(e)
        }
        adService.onAdError("not loaded")
    }

    /** Starts the prefetch render for a split bid's winning creative. */
    internal fun startSplitRender(requestId: String, descriptor: ShowDescriptor) {
        // Any earlier render is cancelled before it can be replaced. The once-only flags are reset
        // as for load().
        creativeJob?.cancel()
        displayReported = false
        closeReported = false
        creativeJob = coroutineScope.async {
            splitBidFlow.renderGuard(
                { error: Throwable -> AdDialog.LoadFailure(error.message ?: "render failed") },
                { loadDialog(descriptor.result.loadResult) },
            )
        }
    }

    /** Builds the [AdDialog] event callbacks over [loadResult]'s scenes. */
    private fun buildDialogEvents(loadResult: AdService.LoadResult): AdDialog.Events = AdDialog.Events(
        { sceneIndex, ctaId ->
            reportScope.launch { SceneElementClickAction(this@InterstitialAdBase, sceneIndex, ctaId)() }
        },
        { sceneIndex, url ->
            val scene = loadResult.scenes?.filterIsInstance<WebViewScene>()?.getOrNull(sceneIndex)
            val normalHandling = try {
                clickManager.processClick(
                    url,
                    scene?.clickBrowser,
                    scene?.aak,
                    scene?.skadn
                )
            } catch (e: Exception) {
                flowLog("click", "processClick failed: ${e.message}")
                // If processClick throws, the click is treated as normally handled, so it is still
                // counted and onClicked still fires.
                true
            }

            // A false result means the navigation was blocked. Neither onAdClick nor onClicked
            // runs.
            if (!normalHandling) {
                flowLog("ad-navigation-blocked", blockedClickDetail(url))
            } else {
                flowLog("click")
                reportScope.launch { SceneClickAction(this@InterstitialAdBase, sceneIndex, url)() }
            }
        },
        { _, detail ->
            flowLog("ad-navigation-blocked", detail)
        },
        { sceneIndex, error ->
            reportScope.launch { SceneErrorAction(this@InterstitialAdBase, sceneIndex, error)() }
        }
    )

    internal fun switchScene(sceneIndex: Int) {
        flowLog("scene-switch", sceneIndex.toString())
        adDialog.switchScene(sceneIndex)
    }

    /** Requests a bid through the split bid flow; the winning creative can be loaded later with [load]. */
    suspend fun bid(loadParams: LoadParams = LoadParams()): BidResult {
        ensureInstance()
        val (width, height) = deviceDataService.getScreenVirtualWidthAndHeight()
        val params = AdService.LoadParams.from(
            loadParams.copy(testMode = testModeHelper.isTestMode(loadParams.testMode)),
            AdSize(width, height),
            isRewarded,
            true
        )
        return splitBidFlow.bid(params) { ShowDescriptor(it) }
    }

    /** Callback (listener) variant of [bid] that routes through coroutines */
    fun bid(
        loadParams: LoadParams = LoadParams(),
        callback: (BidResult) -> Unit,
    ) {
        splitBidFlow.bid(callback) { bid(loadParams) }
    }

    /** Cancels pending work, tears down the dialog and cleans up on the destroy scope. */
    open fun destroy() {
        // destroy is idempotent. Later calls return without touching the scopes or dialog.
        if (isDestroyed) return
        isDestroyed = true
        creativeJob?.cancel()
        creativeJob = null
        splitBidFlow.clear()
        // Dialog teardown failures are ignored.
        runCatching { adDialog.destroy() }
        // Cleanup runs on destroyScope, which is never cancelled.
        val scope = this.coroutineScope
        val reports = this.reportScope
        // These are read into locals before the launch, so the cleanup block uses these exact
        // instances.
        val service = adService
        // Teardown runs on destroyScope, which is never cancelled. This is why it can cancel this
        // instance's own scopes from inside the launched block.
        launchDestroy {
            scope.cancel()
            // The flush is capped at REPORT_DRAIN_MS (2,000 ms), so a stalled flush cannot keep
            // reportScope alive. SessionTeardown then joins the reports, releases the session and
            // cancels reportScope.
            withTimeoutOrNull(REPORT_DRAIN_MS) { service.flushLogs() }
            SessionTeardown(scope, service, reports)()
        }
    }

    /** Requests an ad and starts rendering it in the background for [show]. */
    suspend fun load(loadParams: LoadParams = LoadParams()): InterstitialLoadResult =
        if (isDestroyed) InterstitialLoadFailure(SplitBidFlow.DESTROYED_ERROR) else coroutineScope.async {
        flowLog("bid-start")
        ensureInstance()
        creativeJob?.cancel()
        creativeJob = null
        // The once-only flags are reset per load, so each new creative reports its own impression
        // and close.
        displayReported = false
        closeReported = false

        val (width, height) = deviceDataService.getScreenVirtualWidthAndHeight()
        val params = AdService.LoadParams.from(
            loadParams.copy(testMode = testModeHelper.isTestMode(loadParams.testMode)),
            AdSize(width, height),
            isRewarded
        )

        when (val result = adService.load(params)) {
            is AdService.Result.Success -> {
                flowLog("bid-success")
                // Prefetch render.
                creativeJob = coroutineScope.async {
                    loadDialog(result.loadResult)
                }
                // A missing responseInfo becomes an empty ResponseData, so success always carries
                // one.
                InterstitialLoadSuccess(result.loadResult.responseInfo ?: ResponseData())
            }

            is AdService.Result.Failure -> {
                flowLog("bid-failure", result.error)
                InterstitialLoadFailure(result.error ?: "unknown error")
            }
        }
    }.await()

    /** Loads the winning creative of a prior [bid]. */
    fun load(bidResult: BidResult.Success) {
        splitBidFlow.load(bidResult)
    }

    /** Callback (listener) variant of [load] that routes through coroutines */
    fun load(
        loadParams: LoadParams = LoadParams(),
        callback: (InterstitialLoadResult) -> Unit,
    ) {
        val answer = OneShotAnswer(callback)
        coroutineScope.launch {
            answer(load(loadParams))
        }.invokeOnCompletion { e ->
            if (e != null) {
                // This handler answers only on exceptions. Normal completion already answered
                // inside the launched block. Cancellation here comes from destroy(), hence the
                // message.
                if (e is CancellationException)
                    answer(InterstitialLoadFailure(SplitBidFlow.DESTROYED_ERROR))
                else
                    answer(InterstitialLoadFailure(e.message ?: "load failed"))
            }
        }
    }


    /** Shows the loaded creative once its prefetch render completes. */
    fun show() {
        // The volatile field is read once, because a concurrent load can replace or clear it.
        val job = creativeJob
        if (job == null) {
            reportScope.launch { reportShowWithoutLoad() }
            return
        }
        flowLog("show-request")
        // This is set before the render is awaited. A bid made while this ad is pending or showing
        // gets AD_SHOWING_ERROR from splitBidFlow.
        adShowing = true
        coroutineScope.launch {
            // A failed render, or one that threw, is reported as a close with no impression.
            // reportClosed also clears adShowing. A render that a new load or destroy cancelled
            // only ends the showing state, as the close report belongs to the next creative.
            val rendered = runCatching { job.await() }.getOrElse { e ->
                if (e is CancellationException) {
                    adShowing = false
                    throw e
                }
                null
            }
            if (rendered is AdDialog.LoadSuccess) adDialog.show(AdDialog.ShowProps(), showEvents()) else reportClosed()
        }
    }

    /** Routes the shown dialog's events to the impression, close and bad-creative reports. */
    private fun showEvents() = AdDialog.ShowEvents(
        onDialogClose = ::reportClosed,
        onDisplayed = ::reportDisplayed,
        onError = { error -> reportScope.launch { BadCreativeReporter(this@InterstitialAdBase, error)() } },
    )

    companion object {
        private const val AD_SHOWING_ERROR = "Load failure: an ad is currently showing"
        private const val REPORT_DRAIN_MS = 2_000L

        /**
         * Uncaught exceptions in these scopes are printed instead of going to the thread's
         * uncaught-exception handler.
         */
        private val crashHandler = CoroutineExceptionHandler { _, e -> e.printStackTrace() }

        /** Scope that is never cancelled, so teardown outlives the per-instance scopes. */
        private val destroyScope = CoroutineScope(CoroutineName("SolriviaInterstitialDestroy") + SupervisorJob() + crashHandler)

        /** Launches [block] on [destroyScope] with the main dispatcher. */
        private fun launchDestroy(block: suspend CoroutineScope.() -> Unit): Job {
            // destroyScope has no dispatcher of its own, so solriviaMain is supplied for each
            // launch.
            return destroyScope.launch(solriviaMain, block = block)
        }
    }
}
