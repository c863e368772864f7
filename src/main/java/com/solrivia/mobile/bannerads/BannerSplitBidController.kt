/*
 * Handles bidding and later rendering for a single banner slot, handing both to a SplitBidFlow
 * that runs on a supervised main-dispatcher scope. Callers await bid or use the callback form,
 * then pass a success to load. The flow reports through onFailed and onRender and pairs each
 * result with the requested size. destroy sets a volatile flag that the flow reads through a
 * lambda, then clears the flow.
 */
package com.solrivia.mobile.bannerads

import com.solrivia.mobile.BidResult
import com.solrivia.mobile.SplitBidFlow
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.solriviaMain
import com.solrivia.mobile.solriviaNowMs
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 单槽位 Banner **竞价与展示分离**：[bid] 返回 [BidResult]，调用方随后调用 [load] 渲染
 * [BidResult.Success]；竞价与渲染的流程由 [SplitBidFlow] 持有。
 */
internal class BannerSplitBidController(
    private val adService: AdService,
    private val scope: CoroutineScope = CoroutineScope(
        solriviaMain + CoroutineName("SolriviaBannerSplitBid") + SupervisorJob() + crashHandler
    ),
) {
    /** 诊断日志，异步经 [AdService.sendLog] 发送。 */
    private fun flowLog(event: String, msg: String? = null) {
        // The timestamp is taken before launching, so the log keeps the event time rather than the
        // time the coroutine runs.
        val ts = solriviaNowMs()
        scope.launch { adService.sendLog(event, null, null, ts, msg) }
    }

    /** 渲染描述：loadParams 的 [AdSize]（缺省 BANNER_320x50）与竞价结果，经 [onRender] 交给调用方。 */
    class ShowDescriptor(
        val adSize: AdSize,
        val result: AdService.Result.Success,
    )

    /**
     * The lambdas read onFailed and onRender when they are called, so handlers assigned after
     * construction are still used. A null handler drops the event.
     */
    private val flow = SplitBidFlow<ShowDescriptor>(
        scope,
        adService,
        ::flowLog,
        { isDestroyed },
        { onFailed?.invoke(it) },
        { id, d -> onRender?.invoke(id, d) },
    )

    /**
     * Volatile so that destroy on one thread is seen by the flow's check on another.
     */
    @Volatile
    private var isDestroyed = false

    var onFailed: ((error: String) -> Unit)? = null

    /** 渲染回调：requestId 与 [ShowDescriptor]。 */
    var onRender: ((requestId: String, descriptor: ShowDescriptor) -> Unit)? = null

    /**
     * The size falls back to BANNER_320x50 when loadParams has none.
     */
    suspend fun bid(loadParams: AdService.LoadParams): BidResult =
        flow.bid(loadParams) { d -> ShowDescriptor(loadParams.adSize ?: AdSize.BANNER_320x50, d) }

    internal fun bid(
        callback: (BidResult) -> Unit,
        doBid: suspend () -> BidResult,
    ) = flow.bid(callback, doBid)

    /** 标记销毁并清理 [flow]；重复调用无效。 */
    fun destroy() {
        if (isDestroyed) return
        isDestroyed = true
        flow.clear()
    }

    /** 经 [SplitBidFlow.renderGuard] 执行渲染，出错交 onError。 */
    internal suspend fun <R> renderGuard(onError: suspend (Throwable) -> R, render: suspend () -> R): R =
        flow.renderGuard(onError, render)

    /** 交 [flow] 渲染竞得的 [BidResult.Success]。 */
    fun load(bidResult: BidResult.Success) = flow.load(bidResult)

    /** 标记已展示的竞价；setDisplayedBid 失败时记日志（由 flow 回调）。 */
    internal suspend fun routeDisplayTracking(requestId: String) {
        // A false result is only logged. Nothing is thrown or retried.
        if (!adService.setDisplayedBid(requestId)) flowLog("bidding-load", "setDisplayedBid evaluate failed")
    }

    /**
     * Uncaught failures in launched coroutines are only printed. SupervisorJob stops one failure
     * from cancelling the scope's other coroutines.
     */
    private companion object { private val crashHandler = CoroutineExceptionHandler { _, t -> t.printStackTrace() } }
}
