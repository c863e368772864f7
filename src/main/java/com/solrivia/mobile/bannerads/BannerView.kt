/*
 * BannerView is an embeddable banner container that runs each ad through bidding, WebView scene
 * rendering, viewability tracking and reporting. The coroutine load goes ensureInstance, then
 * adService.load, then a background show; show renders the scenes (with a fallback), attaches
 * scene 0, fires onLoaded and starts the display watch. The split path goes bid() and then
 * load(bidResult); BannerSplitBidController calls back into startSplitRender. Shared state
 * (sceneResults, renderJob, adService, splitBid, displayDeadlineMs) is read from solriviaMain
 * coroutines and view callbacks. destroy() clears this state first and then hands view release and
 * report draining to a scope that outlives the instance.
 */
package com.solrivia.mobile.bannerads

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.solrivia.mobile.AndroidClickManager
import com.solrivia.mobile.AndroidTestModeHelper
import com.solrivia.mobile.BidResult
import com.solrivia.mobile.BidTtl
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.OneShotAnswer
import com.solrivia.mobile.ResponseData
import com.solrivia.mobile.TestModeHelper
import com.solrivia.mobile.ads.AdChoicesPlacement
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.ads.AdView
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.CreativeLog
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.ads.ViewabilityTracker
import com.solrivia.mobile.ads.renderWithFallback
import com.solrivia.mobile.ads.scene.Scene
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.solriviaMain
import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.solriviaNowMs
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.interstitialads.AndroidAdDialog
import com.solrivia.mobile.interstitialads.rethrowToHost
import com.solrivia.mobile.js.AdModuleSet
import com.solrivia.mobile.js.AdSessionHandle
import com.solrivia.mobile.js.PerAdEngineFactory
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.ktx.dpToPx
import com.solrivia.mobile.ktx.openExternalLink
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
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Banner 广告的原生 Android View 实现。可嵌入任意 ViewGroup。
 *
 * [load] / [bid] 均提供协程版与回调版：Kotlin callers 直接 await，Java callers 用回调。
 */
class BannerView : FrameLayout {

    /**
     * Members here are shared by every BannerView instance, so destroyScope keeps running after a
     * single instance's scopes are cancelled.
     */
    companion object {
        /**
         * Failure message returned by every entry point once destroy() has nulled the session
         * objects.
         */
        private const val DESTROYED = "Instance is destroyed"

        internal const val REPORT_DRAIN_MS = 2_000L

        /** 所有 scope 共用：未捕获异常只打印堆栈。 */
        private val crashHandler = CoroutineExceptionHandler { _, t -> t.printStackTrace() }

        /** 销毁收尾的独立 scope：SupervisorJob 隔离，不随实例 scope 取消。 */
        private val destroyScope = CoroutineScope(
            CoroutineName("SolriviaBannerDestroy") + SupervisorJob() + crashHandler
        )

        /**
         * Destroy work runs on solriviaMain, so the view teardown in destroySceneViews stays on
         * the dispatcher the rest of the banner uses.
         */
        private fun launchDestroy(block: suspend CoroutineScope.() -> Unit): Job =
            destroyScope.launch(solriviaMain, block = block)

        /** 容器可见性谓词：有子 view 且满足默认可见性判定。 */
        internal fun containerViewable(view: View): Boolean =
            ((view as? ViewGroup)?.childCount ?: 0) > 0 && ViewabilityTracker.defaultIsViewable(view)
    }

    /** 加载与渲染所用的实例 scope。 */
    private val coroutineScope = CoroutineScope(
        solriviaMain + CoroutineName("SolriviaBannerView") + SupervisorJob() + crashHandler
    )
    /** 上报专用 scope：独立于 [coroutineScope]，destroy 时在 destroyScope 中收尾。 */
    private val reportScope = CoroutineScope(
        solriviaMain + CoroutineName("SolriviaBannerReport") + SupervisorJob() + crashHandler
    )

    /**
     * Its onSwitch and onDismiss are wired to switchScene and dismiss in each constructor, so
     * scene changes requested through this controller land in this view.
     */
    private val adViewController = AdViewController()
    private val webViewChannel = DefaultWebViewChannel()
    /**
     * The dialog holds the application context instead of the view's context and shares
     * webViewChannel with every AdView created here.
     */
    private val adDialog = AndroidAdDialog(context.applicationContext, webViewChannel)
    internal val clickManager = AndroidClickManager(context)
    private val testModeHelper: TestModeHelper = AndroidTestModeHelper()

    /**
     * session, adService and splitBid are set in every constructor and nulled only by destroy(),
     * so a null value here means the instance is destroyed.
     */
    private var session: AdSessionHandle?
    private var adService: AdService?
    /** 拆分竞价与渲染的控制器；destroy 后置空。 */
    private var splitBid: BannerSplitBidController?
    /** 展示截止时刻（elapsedRealtime 毫秒），渲染成功时设定。 */
    private var displayDeadlineMs: Long? = null
    /**
     * The viewability check uses containerViewable, so a container with no attached scene view
     * never counts as displayed.
     */
    private val displayTracker = ViewabilityTracker(Companion::containerViewable)

    /**
     * Set only after createInstance returns without throwing, so a failed handshake is retried on
     * the next load or bid.
     */
    @Volatile private var instanceCreated = false

    /**
     * Holds the current background render; each new load, split render or destroy cancels it, so
     * at most one render is meant to be live.
     */
    @Volatile private var renderJob: Deferred<Unit>? = null
    /** 已渲染的场景结果，按场景索引排列。 */
    private var sceneResults = emptyList<AdView.LoadResult>()
    /**
     * Stored by show() and read by switchScene to choose the layout height; while it is null,
     * scene views use WRAP_CONTENT.
     */
    private var adSize: AdSize? = null

    /**
     * Volatile because load/bid entry points read it before switching to solriviaMain.
     */
    @Volatile private var isDestroyed = false

    /**
     * Publisher callbacks; the show, fireDisplay, dismiss and reportBadCreative paths catch
     * exceptions from them, log them and pass them to rethrowToHost.
     */
    var onLoaded: (() -> Unit)? = null       // render 成功
    var onFailed: ((String) -> Unit)? = null
    var onClicked: (() -> Unit)? = null
    var onDisplayed: (() -> Unit)? = null    // 满足可见性
    var onClosed: (() -> Unit)? = null       // 关闭

    /**
     * 通过代码创建 Banner 视图。
     */
    constructor(context: Context) : super(context) {
        // The session is built with a factory lambda that creates the per-ad engine from the
        // application context and the module set the handle passes in.
        val handle = AdSessionHandle(
            AdModuleSet(
                DefaultAdDialog(adDialog),
                adViewController,
                webViewChannel,
                NoOpStoreKit(),     // 占位
                NoOpAdAttributionKit(),
            )
        ) { moduleSet ->
            PerAdEngineFactory.create(
                this.context.applicationContext, moduleSet,
                AndroidDeviceDataService(this.context.applicationContext, InitParamsHolder.sdkPlugin)
            )
        }
        // splitBid must be built after adService because the controller takes the service in its
        // constructor.
        session = handle
        val service = AdService(SolriviaMobileInternal.instance, handle)
        adService = service
        // The controller's failures go to whatever onFailed is set at the moment of failure, not
        // at construction time.
        splitBid = BannerSplitBidController(service, coroutineScope).also {
            it.onFailed = { err -> onFailed?.invoke(err) }
            it.onRender = ::startSplitRender
        }
        // Both the controller and each AdView route scene switches to the same switchScene method.
        adViewController.onSwitch = ::switchScene
        adViewController.onDismiss = ::dismiss
    }

    /**
     * 通过 XML 创建 Banner 视图。
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Same session, service and controller wiring as the code-only constructor, repeated for
        // XML inflation.
        val handle = AdSessionHandle(
            AdModuleSet(
                DefaultAdDialog(adDialog),
                adViewController,
                webViewChannel,
                NoOpStoreKit(),     // 占位
                NoOpAdAttributionKit(),
            )
        ) { moduleSet ->
            PerAdEngineFactory.create(
                this.context.applicationContext, moduleSet,
                AndroidDeviceDataService(this.context.applicationContext, InitParamsHolder.sdkPlugin)
            )
        }
        session = handle
        val service = AdService(SolriviaMobileInternal.instance, handle)
        adService = service
        splitBid = BannerSplitBidController(service, coroutineScope).also {
            it.onFailed = { err -> onFailed?.invoke(err) }
            it.onRender = ::startSplitRender
        }
        adViewController.onSwitch = ::switchScene
        adViewController.onDismiss = ::dismiss
    }

    /**
     * 通过 XML 创建 Banner 视图。
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Same wiring as the other constructors, with a default style attribute.
        val handle = AdSessionHandle(
            AdModuleSet(
                DefaultAdDialog(adDialog),
                adViewController,
                webViewChannel,
                NoOpStoreKit(),     // 占位
                NoOpAdAttributionKit(),
            )
        ) { moduleSet ->
            PerAdEngineFactory.create(
                this.context.applicationContext, moduleSet,
                AndroidDeviceDataService(this.context.applicationContext, InitParamsHolder.sdkPlugin)
            )
        }
        session = handle
        val service = AdService(SolriviaMobileInternal.instance, handle)
        adService = service
        splitBid = BannerSplitBidController(service, coroutineScope).also {
            it.onFailed = { err -> onFailed?.invoke(err) }
            it.onRender = ::startSplitRender
        }
        adViewController.onSwitch = ::switchScene
        adViewController.onDismiss = ::dismiss
    }

    /**
     * 通过 XML 创建 Banner 视图。
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        // Same wiring as the other constructors, with default style attribute and resource.
        val handle = AdSessionHandle(
            AdModuleSet(
                DefaultAdDialog(adDialog),
                adViewController,
                webViewChannel,
                NoOpStoreKit(),     // 占位
                NoOpAdAttributionKit(),
            )
        ) { moduleSet ->
            PerAdEngineFactory.create(
                this.context.applicationContext, moduleSet,
                AndroidDeviceDataService(this.context.applicationContext, InitParamsHolder.sdkPlugin)
            )
        }
        session = handle
        val service = AdService(SolriviaMobileInternal.instance, handle)
        adService = service
        splitBid = BannerSplitBidController(service, coroutineScope).also {
            it.onFailed = { err -> onFailed?.invoke(err) }
            it.onRender = ::startSplitRender
        }
        adViewController.onSwitch = ::switchScene
        adViewController.onDismiss = ::dismiss
    }

    /** 竞价参数：叠加 [testModeHelper] 的测试模式判定。 */
    private fun bidLoadParams(adSize: AdSize, loadParams: LoadParams) =
        AdService.LoadParams.from(
            loadParams.copy(testMode = testModeHelper.isTestMode(loadParams.testMode)),
            adSize,
            false,
            true,
        )

    /** 停可见性计时。 */
    private fun cancelDisplayWatch() {
        // Clearing the deadline first means a later trackDisplay log shows null until show() sets
        // a new one.
        displayDeadlineMs = null
        displayTracker.cancel()
    }

    /**
     * 为给定的 WebView 场景创建 [AdView]，挂接点击、关闭、AdChoices、导航拦截与场景切换回调。
     * [sceneIndex] 为该场景在 [sceneResults] 中的索引，随上报一并传出。
     */
    private fun createAdView(scene: WebViewScene, sceneIndex: Int): AdView {
        // Each scene gets its own AdView, with the banner MRAID JS interface bound to that view's
        // WebView.
        val adView = AdView(
            context,
            scene,
            webViewChannel,
            isFullScreen = false,
            createJsInterface = { webView: WebView -> BannerMraidJsInterface(webView) },
        )

        // adService is read when the click happens and passed into the report, so the report still
        // has the service if destroy() nulls the field before the coroutine runs.
        adView.onClick = { clickIndex ->
            val adService = adService
            reportScope.launch {
                sendSceneElementClick(adService, sceneIndex, clickIndex)
            }
        }
        // The close button goes through dismiss, the same path the controller's onDismiss uses.
        adView.onCloseClick = ::dismiss

        adView.adChoicesPlacement = AdChoicesPlacement.BANNER
        adView.onAdChoicesClick = { url -> adView.context.openExternalLink(url) }

        // Blocked navigations are only logged; nothing else happens here.
        adView.onWebViewNavigationBlocked = { url ->
            flowLog("ad-navigation-blocked", url)
        }
        // The timestamp is taken on the click, before the launch, so the report's time does not
        // depend on when reportScope runs the coroutine.
        adView.onWebViewClick = { url ->
            val adService = adService
            val nowMs = solriviaNowMs()
            reportScope.launch { handleBannerClick(this@BannerView, url, scene, adService, nowMs, sceneIndex) }
        }

        adView.onSwitchScene = ::switchScene
        return adView
    }

    /**
     * 用户点关闭：取消可见性计时、移除视图，再依序 onClosed + onAdClose。
     */
    private fun dismiss() {
        // Logged synchronously; the teardown that follows runs later in reportScope.
        flowLog("close")
        val adService = adService
        // Order matters: the watch is stopped before the views are removed, so the container
        // cannot count as displayed while it is being emptied, and onAdClose is sent after the
        // publisher's onClosed.
        reportScope.launch {
            cancelDisplayWatch()
            removeAllViews()
            try {
                onClosed?.invoke()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                flowLog("publisher-callback-threw", "onClosed: ${e.message}")
                rethrowToHost(e)
            }
            adService?.onAdClose()
        }
    }

    /** 每个实例只成功握手一次；已销毁则跳过。 */
    private suspend fun ensureInstance() {
        // Returns early once the handshake has succeeded or after destroy.
        if (instanceCreated || isDestroyed) return
        try {
            adService?.createInstance()
            // If adService is null, the safe call skips createInstance and this line still marks
            // the instance as created.
            instanceCreated = true
        } catch (_: CancellationException) {
            // 协程本身已取消时重新抛出，否则忽略
            coroutineContext.ensureActive()
        } catch (_: Throwable) {
            // 握手失败：instanceCreated 保持 false，下次 load/bid 重试
        }
    }

    /** 展示达成：回调 [onDisplayed] 并上报 onAdDisplay。 */
    private fun fireDisplay() {
        // A display watch that completes after destroy neither calls the publisher nor reports.
        if (isDestroyed) return
        flowLog("impression")
        val adService = adService
        reportScope.launch {
            try {
                onDisplayed?.invoke()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                flowLog("publisher-callback-threw", "onDisplayed: ${e.message}")
                rethrowToHost(e)
            }
            adService?.onAdDisplay()
        }
    }

    /** flow 日志：时间戳在调用处取，经 reportScope 异步上报。 */
    internal fun flowLog(event: String, detail: String? = null) {
        // The time is taken on the caller's side, so log order and timing reflect when the event
        // happened, not when the launch runs.
        val nowMs = solriviaNowMs()
        val adService = adService
        reportScope.launch { sendFlowLog(adService, event, nowMs, detail) }
    }

    /**
     * 协程版加载：竞价成功即返回 [BannerLoadSuccess]，渲染在后台 [renderJob] 中进行。
     *
     * ```
     * val result = bannerAd.load()
     * if (result is BannerLoadSuccess) { /* ... */ }
     * else { /* ... */ }
     * ```
     *
     * @return 返回广告加载结果（失败时为带原因的 [BannerLoadFailure]）
     */
    suspend fun load(
        adSize: AdSize = AdSize.BANNER_320x50,
        loadParams: LoadParams = LoadParams(),
    ): BannerLoadResult = if (isDestroyed) BannerLoadFailure(DESTROYED) else coroutineScope.async<BannerLoadResult> {
        // A new load drops any render still in progress from the previous load.
        renderJob?.cancel()
        renderJob = null
        ensureInstance()
        cancelDisplayWatch()
        // destroy() may null adService while ensureInstance is suspended; this check turns that
        // case into a DESTROYED failure.
        val adService = adService
            ?: return@async BannerLoadFailure(DESTROYED)
        // Unlike bidLoadParams, this path passes only three arguments to from.
        val bidLoadParams = AdService.LoadParams.from(
            loadParams.copy(testMode = testModeHelper.isTestMode(loadParams.testMode)),
            adSize,
            false,
        )

        // Success returns to the caller before rendering; render results arrive later through
        // onLoaded or the bad-creative path.
        when (val result = adService.load(bidLoadParams)) {
            is AdService.Result.Failure -> {
                flowLog("bid-failure", result.error)
                // A Failure with a null error becomes "unknown error".
                BannerLoadFailure(result.error ?: "unknown error")
            }
            is AdService.Result.Success -> {
                flowLog("bid-success")
                // The render is kept in renderJob so a later load, split render or destroy can
                // cancel it.
                renderJob = coroutineScope.async { show(adSize, result.loadResult) }
                BannerLoadSuccess(result.loadResult.responseInfo ?: ResponseData())
            }
        }
    }.await()

    /**
     * 用 [bid] 得到的竞价结果渲染；已销毁时经 [onFailed] 回失败。
     */
    fun load(bidResult: BidResult.Success) {
        // A local copy keeps the null check and the call consistent even if destroy() nulls the
        // field in between.
        val splitBid = splitBid // destroy() 置空，localize
        if (splitBid == null) {
            onFailed?.invoke(DESTROYED)
            return
        }
        splitBid.load(bidResult)
    }

    /**
     * 回调版 [load]；协程被取消时回 [DESTROYED] 失败，异常时回其 message。
     */
    fun load(
        adSize: AdSize = AdSize.BANNER_320x50,
        loadParams: LoadParams = LoadParams(),
        callback: (BannerLoadResult) -> Unit,
    ) {
        // OneShotAnswer wraps the callback because both the launch body and the completion handler
        // may try to answer.
        val once = OneShotAnswer(callback)
        // On normal completion the handler gets a null cause, so the only answer is the load
        // result.
        coroutineScope.launch { once(load(adSize, loadParams)) }
            .invokeOnCompletion { e ->
                if (e != null) {
                    // For example, if destroy cancels the scope while load is suspended, the
                    // caller receives BannerLoadFailure(DESTROYED); any other exception yields its
                    // message or "load failed".
                    if (e is CancellationException) once(BannerLoadFailure(DESTROYED))
                    else once(BannerLoadFailure(e.message ?: "load failed"))
                }
            }
    }

    /** 依次渲染 [scenes] 中的 WebView 场景，每个场景一个 [AdView]；失败的场景逐个上报。
     *  返回第一个场景的结果，全部结果存入 [sceneResults]。 */
    private suspend fun renderScenes(scenes: List<Scene>?): AdView.LoadResult {
        // Scenes of any other type are dropped, so a list with no WebView scenes takes the
        // empty-scenes path.
        val webViewScenes = scenes.orEmpty().filterIsInstance<WebViewScene>()
        // The views of an earlier render (a previous load, or the primary scenes before the
        // fallback) are destroyed once their results are replaced.
        val previousViews = sceneResults.filterIsInstance<AdView.LoadSuccess>().map { it.view }
        // Previous views are destroyed even on this path, so a failed reload leaves no stale scene
        // views.
        if (webViewScenes.isEmpty()) {
            sceneResults = emptyList()
            destroySceneViews(previousViews)
            return AdView.LoadFailure("scenes is empty")
        }
        // Scenes are loaded one after another in list order; each failure is reported with its
        // index, and the render as a whole continues.
        val results = webViewScenes.mapIndexed { i, scene ->
            createAdView(scene, i).load().also { r ->
                (r as? AdView.LoadFailure)?.let { adService?.onSceneError(i, it.error) }
            }
        }
        sceneResults = results
        // Old views are released only after sceneResults points at the new results, so switchScene
        // never picks a destroyed view.
        destroySceneViews(previousViews)
        // results is not empty here because webViewScenes was not empty.
        return results.first()
    }

    /**
     * 坏创意：记录 [CreativeLog.badCreative] 后依次补发 onLoaded/onDisplayed/onClosed
     * 及对应的 onAdLoad/onAdDisplay/onAdClose 上报。
     */
    private suspend fun reportBadCreative(reason: String) {
        // After destroy there is no service, so a bad creative is neither logged nor reported.
        val adService = adService ?: return
        CreativeLog.badCreative(adService, reason)
        try {
            // The full load, display and close sequence is sent even though nothing was shown,
            // each publisher callback followed by its matching report.
            onLoaded?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            flowLog("publisher-callback-threw", "onLoaded: ${e.message}")
            rethrowToHost(e)
        }
        adService.onAdLoad()
        try {
            onDisplayed?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            flowLog("publisher-callback-threw", "onDisplayed: ${e.message}")
            rethrowToHost(e)
        }
        adService.onAdDisplay()
        try {
            onClosed?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            flowLog("publisher-callback-threw", "onClosed: ${e.message}")
            rethrowToHost(e)
        }
        adService.onAdClose()
    }

    /** 渲染 loadResult 的 scenes（失败时回退 fallbackScene）并展示；仍失败则按坏创意上报。 */
    internal suspend fun show(adSize: AdSize, loadResult: AdService.LoadResult) {
        // Stored before rendering so the switchScene(0) below already uses the requested height.
        this.adSize = adSize
        val adService = adService ?: return
        // The two lambdas tell renderWithFallback which results count as success and how to get
        // their error text; renderScenes performs each render attempt.
        when (val rendered = adService.renderWithFallback(
            loadResult.scenes,
            loadResult.fallbackScene,
            { it: AdView.LoadResult -> it is AdView.LoadSuccess },
            { it: AdView.LoadResult -> (it as? AdView.LoadFailure)?.error },
        ) { renderScenes(it) }) {
            is AdView.LoadSuccess -> {
                // Attaches the first scene's view; if scene 0 itself failed, the container stays
                // empty.
                switchScene(0)
                flowLog("render-success")
                // The deadline is set from the response's expiry; for example, if resolveSec
                // returns 30, it is now plus 30000 ms on the elapsedRealtime clock.
                displayDeadlineMs = SystemClock.elapsedRealtime() +
                    BidTtl.resolveSec(loadResult.responseInfo?.expSec) * 1000L
                try {
                    onLoaded?.invoke()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    flowLog("publisher-callback-threw", "onLoaded: ${e.message}")
                    rethrowToHost(e)
                }
                adService.onAdLoad()
                // The display watch starts only after onLoaded and onAdLoad, so onDisplayed never
                // comes before onLoaded for this render.
                trackDisplay()
            }
            is AdView.LoadFailure -> reportBadCreative(rendered.error)
        }
    }

    /**
     * 拆批 render：取消当前渲染与可见性计时，在 [BannerSplitBidController.renderGuard] 下渲染 [descriptor]。
     */
    private fun startSplitRender(requestId: String, descriptor: BannerSplitBidController.ShowDescriptor) {
        // A split render replaces any render and display watch already in progress.
        renderJob?.cancel()
        cancelDisplayWatch()
        renderJob = coroutineScope.async {
            // After destroy the controller is gone and the job ends without rendering.
            val controller = splitBid ?: return@async
            // The render and display routing run under the controller's guard with an empty first
            // argument.
            controller.renderGuard({ }) {
                showLoadedResult(this@BannerView, descriptor.adSize, descriptor.result)
                controller.routeDisplayTracking(requestId)
            }
        }
    }

    /**
     * 切换到指定场景：索引有效时移除当前视图，若该场景渲染成功则添加其视图。
     */
    private fun switchScene(scene: Int) {
        // Logged before the range check, so rejected indices still show up in the flow log.
        flowLog("scene-switch", scene.toString())
        // An out-of-range index leaves the current view attached.
        if (scene !in sceneResults.indices) return
        removeAllViews()
        val adSize = adSize
        // If the chosen scene failed to render, the old view has already been removed and the
        // container stays empty.
        val sceneView = sceneResults[scene].let { r ->
            if (r is AdView.LoadSuccess) r.view else null
        } ?: return
        // Width always fills the parent; height is the ad size converted by dpToPx when a size is
        // known.
        addView(sceneView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            if (adSize != null) adSize.height.dpToPx(context).toInt() else ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
    }

    /** 启动可见性计时：截止前满足可见性则 [fireDisplay]，否则记录 display-expired。 */
    private fun trackDisplay() {
        // deadlineLeftMs is logged as null when no deadline is set, and as a negative number when
        // it has already passed.
        flowLog("display-watch", "deadlineLeftMs=${displayDeadlineMs?.minus(SystemClock.elapsedRealtime())}")
        // Expiry only logs display-expired; reaching the viewability threshold calls fireDisplay.
        displayTracker.start(this, displayDeadlineMs,
            { flowLog("display-expired") }) { fireDisplay() }
    }

    /**
     * 只 bid、不渲染（Kotlin 协程版）：返回 [BidResult]；已销毁时返回 [DESTROYED] 失败。
     */
    suspend fun bid(
        adSize: AdSize = AdSize.BANNER_320x50,
        loadParams: LoadParams = LoadParams(),
    ): BidResult =
        splitBid?.run {
            // Inside run, bid resolves to the controller's bid, fed with bidLoadParams;
            // ensureInstance is still this view's handshake.
            ensureInstance()
            bid(bidLoadParams(adSize, loadParams))
        } ?: BidResult.Failure(DESTROYED)

    /** 只 bid、不渲染（回调版）；已销毁时直接以 [DESTROYED] 失败回调。 */
    fun bid(
        adSize: AdSize = AdSize.BANNER_320x50,
        loadParams: LoadParams = LoadParams(),
        callback: (BidResult) -> Unit,
    ) {
        val splitBid = splitBid // destroy() 置空，localize
        // After destroy the callback is answered synchronously on the caller's thread.
        if (splitBid == null) { callback(BidResult.Failure(DESTROYED)); return }
        // The controller receives a suspend block that reruns the coroutine bid, so both variants
        // share the same handshake and params.
        splitBid.bid(callback) { bid(adSize, loadParams) }
    }

    /**
     * 销毁方法应在不再需要广告时调用，例如在托管 Activity 的 onDestroy() 回调中调用。
     */
    fun destroy() {
        // Repeat calls return here, so teardown runs only once.
        if (isDestroyed) return
        isDestroyed = true
        // The watch and render are stopped before the fields are cleared, so neither can fire
        // callbacks against the nulled state.
        cancelDisplayWatch()
        renderJob?.cancel()
        renderJob = null
        splitBid?.destroy()
        // The instance scopes are captured here so destroyBanner can finish them from
        // destroyScope.
        val scope = coroutineScope
        val adSnapshot = adService
        // Successful scene views are collected before sceneResults is cleared; otherwise they
        // could no longer be found for release.
        val sceneViews = sceneResults.filterIsInstance<AdView.LoadSuccess>().map { it.view }
        sceneResults = emptyList()
        // removeAllViews is wrapped so a failure here does not stop the remaining teardown.
        runCatching { removeAllViews() }
        session = null
        adService = null
        splitBid = null
        // 场景视图释放与上报收尾放在 destroyScope 中，不受实例 scope 取消影响
        launchDestroy { destroySceneViews(sceneViews) }
        val reportScope = reportScope
        // The service's session is released only after the report drain, so reports still in
        // flight keep a live service. adSnapshot was captured before adService was set to null for
        // this reason.
        launchDestroy { destroyBanner(scope, adSnapshot, reportScope) }
    }

    fun pause() {}
    fun resume() {}
}
