package com.solrivia.mobile.ads

import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.PrivacyParams
import com.solrivia.mobile.ResponseData
import com.solrivia.mobile.UserData
import com.solrivia.mobile.ads.scene.Scene
import com.solrivia.mobile.js.AdSessionHandle
import com.solrivia.mobile.js.BridgeProtocol
import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable

/**
 * Ad lifecycle commands scoped to one ad session. Each command is evaluated as JavaScript on the
 * session's engine against the session's root instance.
 */
internal class AdService internal constructor(
    private val solriviaMobileInternal: SolriviaMobileInternal?,
    private val session: AdSessionHandle,
) {
    private suspend fun eval(build: (instance: String) -> String): JavaScriptEngine.EvaluateResult {
        val resolved =
            try {
                session.resolve()
            } catch (error: CancellationException) {
                // ensureActive rethrows when the calling coroutine itself was cancelled. Any other
                // cancellation comes from the session and is returned as an ordinary evaluation
                // failure.
                currentCoroutineContext().ensureActive()
                return JavaScriptEngine.EvaluateFailure(
                    error.message ?: "ad session destroyed",
                )
            }
        return resolved.engine.evaluateJavaScript(build(resolved.root))
    }

    /**
     * The guard makes a missing instance throw inside JS, so the call counts as a failure. The
     * `?.` calls used elsewhere would quietly do nothing instead.
     */
    private suspend fun evalRouted(call: (instance: String) -> String): Boolean =
        eval { instance ->
            "if (!($instance)) throw new Error(`ad session unavailable`); ${call(instance)}"
        } is JavaScriptEngine.EvaluateSuccess

    // Lifecycle reports are fire-and-forget: a report that cannot be delivered is only logged.
    private suspend fun report(method: String, call: (instance: String) -> String) {
        // A delivered report produces no log; only a failed or unroutable one is logged.
        if (evalRouted(call)) return
        solriviaMobileInternal?.logSessionEvent(
            "ad-session-report-dropped",
            detail = "method=$method adId=${session.resolvedOrNull()?.adId}",
        )
    }

    /**
     * Creates this session's instance in `adServiceRegistry`. A no-op when the session has no ad
     * id. A failed create throws; an instance created after the session was destroyed is
     * destroyed again.
     */
    suspend fun createInstance() {
        val resolved = session.resolve()
        val adId = resolved.adId ?: return
        // The session must still be live before the instance is created in the registry.
        session.throwIfDestroyed()
        val engine = resolved.engine
        val result = engine.evaluateJavaScript(BridgeProtocol.createInstanceScript(adId))
        if (result is JavaScriptEngine.EvaluateFailure) {
            solriviaMobileInternal?.logSessionEvent(
                "ad-session-create-failed",
                error = result.error,
                detail = "adId=${resolved.adId}",
            )
            throw IllegalStateException("adServiceRegistry.create failed: ${result.error}")
        }
        // If the session was destroyed while the create script ran, the new instance is destroyed
        // again. The call then throws, so no instance outlives its session.
        if (session.isDestroyed) {
            engine.evaluateJavaScript(BridgeProtocol.destroyInstanceScript(adId))
            session.throwIfDestroyed()
        }
    }

    /**
     * Releases the session for teardown and gives the flush job [ON_DESTROY_TIMEOUT_MS] to finish.
     * Afterwards the ad's modules are unregistered, or the engine is closed when there is no ad id
     * or registry.
     */
    suspend fun destroySession() {
        val resolved = session.releaseForTeardown() ?: return
        try {
            // An engine that never started gets no destroy script, but it is still cleaned up in
            // the finally block.
            if (resolved.engine.isStarted()) {
                val flushJob =
                    CoroutineScope(currentCoroutineContext().minusKey(Job)).launch {
                        val destroyResult = resolved.engine.evaluateJavaScript(resolved.adId?.let(
                            BridgeProtocol::destroyInstanceScript,
                        ) ?: "adService.onDestroy()")
                        if (destroyResult is JavaScriptEngine.EvaluateFailure) {
                            solriviaMobileInternal?.logSessionEvent(
                                "ad-session-destroy-failed",
                                error = destroyResult.error,
                                detail = "adId=${resolved.adId}",
                            )
                        }
                    }
                // withTimeoutOrNull returns null only when the 2000 ms pass before the join
                // completes. The job is then cancelled and the timeout is logged.
                if (withTimeoutOrNull(ON_DESTROY_TIMEOUT_MS) { flushJob.join() } == null) {
                    flushJob.cancel()
                    solriviaMobileInternal?.logSessionEvent(
                        "ad-session-destroy-timeout",
                        detail = "adId=${resolved.adId} timeoutMs=$ON_DESTROY_TIMEOUT_MS",
                    )
                }
            }
        } finally {
            val adId = resolved.adId
            val registry = resolved.registry
            if (adId != null && registry != null) {
                registry.unregister(adId)?.close()
            } else {
                runCatching { resolved.engine.close() }
            }
        }
    }

    suspend fun flushLogs() {
        // With `?.`, a missing instance is a silent no-op, and the result is ignored.
        eval { "$it?.flushLogs()" }
    }

    /**
     * Loads an ad: builds [LoadPayload] from [loadParams] plus the init-time `privacyParams` and
     * `customProps`, passes it to the JS `load` call and maps the returned [LoadResult] to a
     * [Result].
     */
    suspend fun load(loadParams: LoadParams = LoadParams()): Result {
        // The whole load runs on Dispatchers.IO, including the init wait and the JSON encode and
        // decode.
        return withContext(Dispatchers.IO) {
        try {
            // An ad made before initialize had started takes the SDK that initialize built since.
            val solriviaMobileInternal =
                solriviaMobileInternal ?: SolriviaMobileInternal.instance
                    ?: return@withContext Result.Failure("Solrivia SDK not initialized")
            // A cancelled wait while this coroutine is still active means the SDK is shutting down.
            try {
                solriviaMobileInternal.awaitInitBounded()
            } catch (cancelled: CancellationException) {
                currentCoroutineContext().ensureActive()
                return@withContext Result.Failure(SDK_SHUTTING_DOWN)
            }
            // With no init params, privacyParams and customProps are sent as null.
            val initParams = InitParamsHolder.params
            val payload =
                LoadPayload(
                    adSize = loadParams.adSize,
                    rewarded = loadParams.rewarded,
                    bidFloor = loadParams.bidFloor,
                    placementName = loadParams.placementName,
                    testMode = loadParams.testMode,
                    testGaid = loadParams.testGaid,
                    userId = loadParams.userId,
                    age = loadParams.age ?: UserData.age,
                    gender = loadParams.gender ?: UserData.gender,
                    privacyParams = initParams?.privacyParams,
                    customProps = initParams?.customProps,
                    bidOnly = loadParams.bidOnly,
                    mediationAdFormat = loadParams.mediationAdFormat,
                )
            // The payload is passed as escaped JSON text and parsed on the JS side.
            val json = defaultJson.encodeToString(LoadPayload.serializer(), payload).escapeForJs()
            val loadResult: LoadResult =
                when (
                    val result =
                        eval { "$it?.load(JSON.parse(`$json`));" }
                ) {
                    is JavaScriptEngine.EvaluateSuccess ->
                        defaultJson.decodeFromString(LoadResult.serializer(), result.result)
                    is JavaScriptEngine.EvaluateFailure -> LoadResult(error = result.error)
                }
            // A result with error set is a failure even when the script itself succeeded.
            if (loadResult.error != null) Result.Failure(loadResult.error)
            else Result.Success(loadResult)
        } catch (error: Throwable) {
            // Cancellation is rethrown so the caller's cancellation propagates instead of becoming
            // a Failure.
            if (error is CancellationException) throw error
            // An IllegalStateException is reported as "not initialized" with code 2. Every other
            // error, including a SerializationException from decoding, is reported with code 10002
            // and its message.
            if (error is IllegalStateException) {
                val sdkError = "Solrivia SDK not initialized"
                sendLog("bid-failed", errorCode = 2, error = sdkError)
                Result.Failure(sdkError)
            } else {
                sendLog("bid-failed", errorCode = 10002, error = error.message)
                Result.Failure(error.message ?: "unknown error")
            }
        }
        }
    }

    /**
     * Failure carries the load or SDK error text; Success carries the decoded LoadResult.
     */
    sealed class Result {
        data class Success(val loadResult: LoadResult) : Result()

        data class Failure(val error: String?) : Result()
    }

    /** Marks the bid for [requestId] as displayed; returns whether the call reached the session. */
    suspend fun setDisplayedBid(requestId: String): Boolean =
        evalRouted { "$it.setDisplayedBid(`${requestId.escapeForJs()}`)" }

    /** Reports that the bid for [requestId] lost to [winnerNetwork] at [winnerPrice]. */
    suspend fun notifyBidLoss(
        requestId: String,
        winnerNetwork: String,
        winnerPrice: Double,
    ): Boolean =
        evalRouted {
            "$it.notifyBidLoss(`${winnerNetwork.escapeForJs()}`, $winnerPrice, " +
                "`${requestId.escapeForJs()}`)"
        }

    /** Reports that the bid for [requestId] won. */
    suspend fun notifyBidWin(requestId: String): Boolean =
        evalRouted { "$it.notifyBidWin(`${requestId.escapeForJs()}`)" }

    /** Releases the bid for [requestId]. */
    suspend fun releaseBid(requestId: String): Boolean =
        evalRouted { "$it.releaseBid(`${requestId.escapeForJs()}`)" }

    /** Tells the JS side that the ad failed with [error]. */
    suspend fun onAdError(error: String) {
        eval { "$it?.onAdError(`${error.escapeForJs()}`)" }
    }

    suspend fun onAdClick() = report("onAdClick") { "$it.onAdClick()" }

    suspend fun onAdClose() = report("onAdClose") { "$it.onAdClose()" }

    suspend fun onAdDisplay() = report("onAdDisplay") { "$it.onAdDisplay()" }

    suspend fun onAdLoad() = report("onAdLoad") { "$it.onAdLoad()" }

    suspend fun onDestroy() {
        // This uses resolvedOrNull and never waits for resolution, so an unresolved session makes
        // this a no-op.
        val resolved = session.resolvedOrNull() ?: return
        // With an ad id only that instance is destroyed; otherwise the global
        // adService.onDestroy() is called.
        val script = resolved.adId?.let(BridgeProtocol::destroyInstanceScript) ?: "adService.onDestroy()"
        val result = resolved.engine.evaluateJavaScript(script)
        if (result is JavaScriptEngine.EvaluateFailure) {
            solriviaMobileInternal?.logSessionEvent(
                "ad-session-destroy-failed",
                error = result.error,
                detail = "adId=${resolved.adId}",
            )
        }
    }

    suspend fun onSceneClick(sceneIndex: Int, url: String?) {
        // An absent url is passed as undefined, never as the text "null".
        val urlArg = url?.let { "`${it.escapeForJs()}`" } ?: "undefined"
        eval { "$it?.onSceneClick($sceneIndex, $urlArg)" }
    }

    suspend fun onSceneElementClick(sceneIndex: Int, elementIndex: Int) {
        eval { "$it?.onSceneElementClick($sceneIndex, $elementIndex)" }
    }

    suspend fun onSceneError(sceneIndex: Int, error: String?) {
        // An absent error is passed as undefined, never as the text "null".
        val errorArg = error?.let { "`${it.escapeForJs()}`" } ?: "undefined"
        eval { "$it?.onSceneError($sceneIndex, $errorArg)" }
    }

    /** Sends an event to the JS side; absent values are passed as `undefined`. */
    suspend fun sendLog(
        message: String?,
        errorCode: Int?,
        error: String?,
        timestamp: Long? = null,
        detail: String? = null,
    ) {
        // Absent values become the JS literal undefined, never the text "null". For example,
        // errorCode null and error "x" give `sendEvent(..., undefined, \`x\`, ...)`.
        val codeArg = errorCode?.toString() ?: "undefined"
        val errorArg = error?.let { "`${it.escapeForJs()}`" } ?: "undefined"
        val messageArg = message?.let { "`${it.escapeForJs()}`" } ?: "undefined"
        val detailArg = detail?.let { "`${it.escapeForJs()}`" } ?: "undefined"
        val timestampArg = timestamp?.toString() ?: "undefined"
        eval { "$it?.sendEvent($messageArg, $codeArg, $errorArg, $detailArg, $timestampArg)" }
    }

    /** Ad request options passed to `load`; absent values are null or their default. */
    @Serializable
    data class LoadParams(
        val adSize: AdSize? = null,
        val rewarded: Boolean? = false,
        val bidFloor: Double? = null,
        val placementName: String? = null,
        val testMode: Boolean? = null,
        val testGaid: String? = null,
        val userId: String? = null,
        val age: Int? = null,
        val gender: String? = null,
        val bidOnly: Boolean? = null,
        val mediationAdFormat: String? = null,
    ) {
        companion object {
            /** Build params from the caller's [com.solrivia.mobile.LoadParams]. */
            fun from(
                loadParams: com.solrivia.mobile.LoadParams,
                adSize: AdSize,
                rewarded: Boolean,
                bidOnly: Boolean = false,
            ): LoadParams =
                LoadParams(
                    adSize = adSize,
                    rewarded = rewarded,
                    bidFloor = loadParams.bidFloor,
                    placementName = loadParams.placementName,
                    testMode = loadParams.testMode,
                    testGaid = loadParams.testGaid,
                    userId = loadParams.userId,
                    age = loadParams.age,
                    gender = loadParams.gender,
                    bidOnly = bidOnly.takeIf { it },
                    mediationAdFormat = loadParams.mediationAdFormat,
                )
        }
    }

    /**
     * Serialized `load` arguments: [LoadParams] plus `privacyParams` and `customProps` taken from
     * the init params.
     */
    @Serializable
    private data class LoadPayload(
        val adSize: AdSize? = null,
        val rewarded: Boolean? = false,
        val bidFloor: Double? = null,
        val placementName: String? = null,
        val testMode: Boolean? = null,
        val testGaid: String? = null,
        val userId: String? = null,
        val age: Int? = null,
        val gender: String? = null,
        val privacyParams: PrivacyParams? = null,
        val customProps: Map<String, String>? = null,
        val bidOnly: Boolean? = null,
        val mediationAdFormat: String? = null,
    )

    /** Result of the JS `load` call, decoded from JSON; a set [error] marks a failed load. */
    @Serializable
    data class LoadResult(
        val responseInfo: ResponseData? = null,
        val scenes: List<Scene>? = null,
        val fallbackScene: Scene? = null,
        val error: String? = null,
    )

    companion object {
        /**
         * Upper bound for the destroy script during destroySession, in milliseconds.
         */
        private const val ON_DESTROY_TIMEOUT_MS = 2000L
        private const val SDK_SHUTTING_DOWN = "Solrivia SDK is shutting down"
    }
}
