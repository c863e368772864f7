/*
 * Hosts a JavaScript engine's native side of the bridge: it loads the bundle, receives call
 * messages from the JS runtime and routes them to JavaScriptModules, and sends each call's result
 * back. Messages arrive in two ways: a pull pump that repeatedly evaluates pullMessages() and
 * parses the JSON array, and pushed call frames queued on an unbounded channel that a consumer
 * coroutine drains. Both paths meet in dispatchCall, and results go out through sendBridgeResult,
 * which defaults to evaluating a V1 result script. pumpLock guards the pump job and its active
 * flag, and close() tears down the channel, modules, bundle source and coroutine scope in that
 * order.
 */
package com.solrivia.mobile.js

import com.solrivia.mobile.BuildKonfig
import com.solrivia.mobile.SyncLock
import com.solrivia.mobile.logger.LogContext
import com.solrivia.mobile.logger.LogService
import com.solrivia.mobile.logger.kotlinSdkEvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Subclasses supply the actual evaluateJavaScript and mainScriptFallback; localBundle is true only
 * when the build's JS_ENV equals "local".
 */
abstract class JavaScriptEngineBase(
    private val javaScriptModules: JavaScriptModules,
    internal val jsBundleSource: JSBundleSource,
    private val logService: LogService,
    private val logContextProvider: () -> LogContext = { LogContext() },
    val localBundle: Boolean = BuildKonfig.JS_ENV == "local",
) : JavaScriptEngine {

    // The SupervisorJob keeps one failed child, such as a log send or the pump, from cancelling
    // the frame consumer or other children.
    private val coroutineScope = CoroutineScope(Dispatchers.Default +  CoroutineName("SolriviaJsEngineBase") + SupervisorJob())
    // Unlimited capacity means trySend in onBridgeCallFrame fails only once the channel is closed,
    // never for lack of room.
    private val bridgeFrameChannel = Channel<String>(Channel.UNLIMITED)
    protected open val bridgeRetryDelayMs = 1000L

    // Read and written only under pumpLock; it holds the current pump so stopBridgePump can cancel
    // it.
    private var bridgePumpJob: Job? = null
    // True from the moment readBridgeMessages claims the pump until the pump's finally block
    // clears it, so a second start is refused meanwhile.
    internal var bridgePumpActive = false
    internal val pumpLock = SyncLock()

    /** The engine's established bridge level; starts at 1. */
    @Volatile private var establishedBridgeLevel = 1

    /** Bridge capability of the loaded bundle; starts at 1. */
    @Volatile private var loadedBundleBridgeCapability = 1

    init {
        // The consumer starts at construction, so frames that arrive before the pump or bundle is
        // running are buffered and handled in order.
        startFrameConsumer()
    }

    private suspend fun dispatchCall(
        messageId: Long?,
        method: String?,
        props: JsonElement?,
        sendResult: suspend (messageId: Long, payloadJson: String) -> Unit,
        pushEvaluate: suspend (script: String) -> Unit,
    ) {
        // Calls without a numeric id are fire-and-forget: whatever the module sends back is
        // dropped.
        val sendFunc: suspend (payloadJson: String) -> Unit = { payloadJson ->
            if (messageId != null) {
                sendResult(messageId, payloadJson)
            }
        }

        javaScriptModules.callMethod(method, props, sendFunc, pushEvaluate)
    }

    // Returns true only when it stops after too many failed pulls; a promise result or an inactive
    // scope returns false, and cancellation propagates out as an exception.
    private suspend fun pumpLoop(): Boolean {
        // Cleared when the pump stops, so results and pushes of calls still in flight are not forwarded.
        var running = true
        var gaveUp = false
        val guardedSend: suspend (messageId: Long, payloadJson: String) -> Unit = { messageId, payloadJson ->
            if (running) sendBridgeResult(messageId, payloadJson)
        }
        val guardedPush: suspend (script: String) -> Unit = { script ->
            if (running) evaluateJavaScript(script)
        }

        // Doubling backoff after failed pulls. The first failure of a burst is logged; after
        // MAX_CONSECUTIVE_PULL_FAILURES the pump gives up.
        var consecutivePullFailures = 0
        var failureBackoffMs = 0L

        while (coroutineScope.isActive) {
            // An exception from the evaluate call is not counted as a failed pull: the loop waits
            // a fixed delay and retries, leaving the failure count and backoff as they were.
            when (val readResult = try {
                evaluateJavaScript("javaScriptEngineBridge.pullMessages();")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logCritical("engine-base-read-bridge-failed", e.message + "\n\nmessagesJson: " + null)
                delay(bridgeRetryDelayMs)
                continue
            }) {
                is JavaScriptEngine.EvaluateFailure -> {
                    // With the default 1000 ms delay, failures one to five wait 1000, 2000, 4000,
                    // 8000 and 16000 ms, and the sixth stops the pump without waiting.
                    consecutivePullFailures++
                    if (consecutivePullFailures == 1) {
                        logCritical("engine-base-read-bridge-failed", "pullMessages failed: ${readResult.error}")
                    }

                    if (consecutivePullFailures > MAX_CONSECUTIVE_PULL_FAILURES) {
                        logCritical(
                            "engine-base-read-bridge-failed",
                            "pump stopped after $consecutivePullFailures failed pulls: ${readResult.error}"
                        )
                        // Clearing running makes the guarded send and push ignore results from
                        // calls already dispatched, so nothing is forwarded after the pump stops.
                        running = false
                        gaveUp = true
                        break
                    }
                    failureBackoffMs = (failureBackoffMs * 2).coerceAtLeast(bridgeRetryDelayMs)
                    delay(failureBackoffMs)
                }

                is JavaScriptEngine.EvaluateSuccess -> {
                    val jsonMessages = readResult.result
                    // The JS side returned a promise's string form instead of a JSON array; this
                    // cannot be handled, so the pump stops without reporting that it gave up.
                    if (jsonMessages == "[object Promise]") {
                        logCritical("engine-base-bridge-non-json", "promise-return unsupported: $jsonMessages")
                        running = false; break
                    } else if (jsonMessages != null && jsonMessages.startsWith("[")) {
                        val messages = try {
                            defaultJson.parseToJsonElement(jsonMessages).jsonArray
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            // The pull itself succeeded, so the failure streak resets even though
                            // the payload could not be parsed.
                            consecutivePullFailures = 0
                            failureBackoffMs = 0L
                            logCritical("engine-base-read-bridge-failed", e.message + "\n\nmessagesJson: " + jsonMessages)
                            delay(bridgeRetryDelayMs)
                            continue
                        }
                        // Per-message isolation: a failing message is logged and the rest still run.
                        for (m in messages) try {
                            // A non-object element throws here, and a non-integer id yields null,
                            // which turns that call into fire-and-forget.
                            val obj = m.jsonObject
                            dispatchCall(
                                messageId = obj["id"]?.jsonPrimitive?.longOrNull,
                                method = obj["method"]?.jsonPrimitive?.contentOrNull,
                                props = obj["props"],
                                sendResult = guardedSend,
                                pushEvaluate = guardedPush
                            )
                        } catch (e: CancellationException) { throw e } catch (e: Throwable) {
                            logCritical("engine-base-read-bridge-failed", "message dispatch: ${e.message}\n\nmessage: $m")
                        }
                        // Any parsed array, even an empty one, counts as a good pull and ends the
                        // backoff.
                        consecutivePullFailures = 0
                        failureBackoffMs = 0L
                    } else {
                        // Reached for a null result or any string not starting with "[", after
                        // which the loop retries at the base delay.
                        logCritical("engine-base-bridge-non-json", jsonMessages)
                        delay(bridgeRetryDelayMs)
                        consecutivePullFailures = 0; failureBackoffMs = 0L
                    }
                }
            }
        }
        return gaveUp
    }

    /** V1 result path: evaluate the result script in the JS page. */
    private suspend fun sendBridgeResultV1(messageId: Long, payloadJson: String) {
        val script = BridgeProtocol.callResultScriptV1(messageId, payloadJson)
        evaluateJavaScript(script)
    }

    /** Drain call frames off [bridgeFrameChannel] and dispatch them. */
    private fun startFrameConsumer() = coroutineScope.launch {
        // The loop ends when close() closes the channel or the scope is cancelled; frames that
        // parseCallFrame rejects are skipped silently.
        for (frameJson in bridgeFrameChannel) try {
            val frame = BridgeProtocol.parseCallFrame(frameJson) ?: continue
            // Unlike the pump, this path uses the unguarded send and evaluate, so its results go
            // out whether or not a pump is running.
            dispatchCall(frame.id, frame.method, frame.props, ::sendBridgeResult, ::evaluateJavaScript)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logCritical("engine-base-read-bridge-failed", "port frame: ${t.message}\n\nframe: $frameJson")
        }
    }

    // Hook used by replayAdSessions so subclasses can route bootstrap scripts differently from
    // ordinary evaluation.
    protected open suspend fun bootstrapEvaluate(script: String): JavaScriptEngine.EvaluateResult =
        evaluateJavaScript(script)

    override fun isStarted(): Boolean = super.isStarted()

    override fun bridgeLevel(): Int = establishedBridgeLevel

    override fun bundleBridgeCapability(): Int = loadedBundleBridgeCapability

    override suspend fun start() = super.start()

    /** Cancel the pump and wait for it to actually return. */
    protected suspend fun stopBridgePump() {
        // The job is taken and cleared under the lock, but the join runs after the lock is
        // released, since the pump's finally block itself takes pumpLock.
        val job = pumpLock.withLock { bridgePumpJob.also { bridgePumpJob = null } }
        job?.cancelAndJoin()
    }

    // Each step has its own try so one failure does not skip the rest; closing the channel first
    // ends the consumer loop, and cancelling the scope last stops the pump and any pending log
    // sends.
    override fun close() {
        try {
            bridgeFrameChannel.close()
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        try {
            javaScriptModules.close()
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        try {
            jsBundleSource.close()
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        try {
            coroutineScope.cancel()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    abstract suspend fun mainScriptFallback(): Pair<String, JSBundleSource.Info>?

    /** Starts the pull pump unless it is already running. */
    fun readBridgeMessages() {
        // Check-and-set under the lock so concurrent callers start at most one pump; once the pump
        // ends, the flag is cleared and a later call can start a new one.
        val start = pumpLock.withLock { if (bridgePumpActive) false else { bridgePumpActive = true; true } }
        if (!start) return
        pumpLock.withLock {
            bridgePumpJob = coroutineScope.launch {
                val gaveUp = try { pumpLoop() }
                finally { pumpLock.withLock { bridgePumpActive = false } }
                // Runs only after a normal return that reported giving up, not after cancellation,
                // which leaves the block through the finally.
                if (gaveUp) onBridgePumpGaveUp()
            }
        }
    }

    /** Called after the pump gives up on repeated failed pulls. Does nothing by default. */
    protected open suspend fun onBridgePumpGaveUp() {}

    // The default uses the V1 evaluate path; subclasses that have a message port can override this
    // and call sendFrameOrFallBackToV1.
    protected open suspend fun sendBridgeResult(messageId: Long, payloadJson: String) {
        sendBridgeResultV1(messageId, payloadJson)
    }

    /** Send a v2 result frame via [post]; if that throws, fall back to the V1 evaluate path. */
    protected suspend fun sendFrameOrFallBackToV1(
        messageId: Long,
        payloadJson: String,
        post: (String) -> Unit,
    ) {
        try {
            post(BridgeProtocol.resultFrameV2(messageId, payloadJson))
        } catch (t: Throwable) {
            // Any throwable from post, including a cancellation, is logged and the same result is
            // resent through the evaluate path, so the JS side still gets it.
            logCritical("engine-bridge-port-send-failed", t.message)
            sendBridgeResultV1(messageId, payloadJson)
        }
    }

    protected fun setBridgeLevel(level: Int) { establishedBridgeLevel = level }

    protected fun setBundleBridgeCapability(level: Int) { loadedBundleBridgeCapability = level }

    /**
     * Re-runs the instance-creation script in the JS runtime for every session still live in the
     * [AdSessionRegistry].
     */
    protected suspend fun replayAdSessions() {
        // No registry means no sessions to replay.
        val registry = javaScriptModules.sessionRegistry ?: return

        // Sessions replay one at a time; a failed replay is logged with its adId and the remaining
        // sessions still replay.
        registry.liveSessions().forEach { (adId, _) ->
            bootstrapEvaluate(BridgeProtocol.createInstanceScript(adId)).let { replayResults ->
                if (replayResults is JavaScriptEngine.EvaluateFailure) {
                    logCritical("engine-session-replay-failed", "adId=$adId: ${replayResults.error}")
                }
            }
        }
    }

    protected fun logCritical(eventName: String, error: String?) {
        // Fire-and-forget on the engine scope: callers do not wait, and once close() has cancelled
        // the scope, events logged afterwards are not sent.
        coroutineScope.launch {
            logService.send(
                kotlinSdkEvent(
                    eventName = eventName,
                    error = error,
                    ctx = logContextProvider(),
                    errorCode = 60002
                )
            )
        }
    }

    protected fun logEngineInfo(eventName: String, message: String?) {
        coroutineScope.launch {
            logService.send(
                kotlinSdkEvent(
                    eventName = eventName,
                    error = null,
                    ctx = logContextProvider(),
                    message = message
                )
            )
        }
    }

    private companion object {
        /**
         * Number of consecutive failed pulls tolerated; the pump stops on the next one.
         */
        private const val MAX_CONSECUTIVE_PULL_FAILURES = 5
    }

    fun saveBundleToCache(bundle: String, info: JSBundleSource.Info) {
        return jsBundleSource.saveBundleToCache(bundle, info)
    }

    // The cached bundle is usable only with its info; if either is missing the result is null.
    suspend fun getBundleFromCache(): Pair<String, JSBundleSource.Info>? {
        val bundle = jsBundleSource.getBundleFromCache()
        val info = jsBundleSource.getInfoFromCache()
        return if (bundle != null && info != null) bundle to info else null
    }

    // Any non-Success result from load falls back to mainScriptFallback, which may itself return
    // null.
    suspend fun loadMainScript(currentVersion: String?): Pair<String, JSBundleSource.Info>? {
        val result =
            jsBundleSource.load(
                currentVersion,
            )

        if (result is JSBundleSource.Result.Success) {
            return result.bundle to result.info
        }

        // If loading failed, use the fallback script
        return mainScriptFallback()
    }

    fun getInfo(infoJson: String): JSBundleSource.Info {
        // Malformed info JSON is logged and replaced by a default Info instead of failing the
        // caller.
        return try { defaultJson.decodeFromString(JSBundleSource.Info.serializer(), infoJson) } catch (t: Throwable) {
            logCritical("engine-base-get-info-failed", t.message)
            JSBundleSource.Info()
        }
    }

    fun getBundleStatus(statusJson: String?): JavaScriptEngine.Status? {
        // A null argument returns null without logging, a JSON null decodes to null through the
        // nullable serializer, and malformed input is logged and also returns null.
        return statusJson?.let { try { defaultJson.decodeFromString(JavaScriptEngine.Status.serializer().nullable, it) } catch (e: Throwable) {
                logCritical("engine-base-bundle-status-failed", e.message)
                null
            }
        }
    }

    fun onBridgeCallFrame(frameJson: String) {
        // The trySend result is ignored, so after close() the frame is dropped without any error.
        bridgeFrameChannel.trySend(frameJson)
    }
}
