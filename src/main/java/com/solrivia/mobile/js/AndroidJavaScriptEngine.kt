package com.solrivia.mobile.js

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import android.webkit.WebView
import androidx.javascriptengine.EvaluationFailedException
import androidx.javascriptengine.EvaluationResultSizeLimitExceededException
import androidx.javascriptengine.JavaScriptException
import androidx.javascriptengine.JavaScriptIsolate
import androidx.javascriptengine.JavaScriptSandbox
import androidx.javascriptengine.Message
import androidx.javascriptengine.MessagePort
import com.solrivia.mobile.BuildKonfig
import com.solrivia.mobile.IS_DEBUG
import com.solrivia.mobile.js.JavaScriptEngine.EvaluateFailure
import com.solrivia.mobile.js.JavaScriptEngine.EvaluateResult
import com.solrivia.mobile.js.JavaScriptEngine.EvaluateSuccess
import com.solrivia.mobile.logger.LogContext
import com.solrivia.mobile.logger.LogService
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AndroidJavaScriptEngine(
  private val context: Context,
  javaScriptModules: JavaScriptModules,
  jsBundleSource: JSBundleSource,
  private val logService: LogService,
  logContextProvider: () -> LogContext = { LogContext() },
  localBundle: Boolean = (BuildKonfig.JS_ENV == "local"),
) : JavaScriptEngineBase(
  javaScriptModules,
  jsBundleSource,
  logService,
  logContextProvider,
  localBundle,
) {
  companion object {
    private const val TAG = "Solrivia:JS"
    /** Bound on how long [start] callers wait for a cold start before it is logged as timed out. */
    private const val COLD_START_WAIT_TIMEOUT_MS = 10_000L
    private const val MESSAGE_PORT_NAME = "solriviaBridge"
    /** Per-engine executor thread base name; followed by "-<engineId>". */
    const val THREAD_NAME_PREFIX = "SolriviaJsEngine"
    private val engineIdCounter = AtomicInteger(0)

    /** Debuggable builds only: `true` forces the V1 bridge transport even when V2 is available. */
    const val FORCE_TRANSPORT_V1_PROPERTY = "solrivia.forceTransportV1"

    /** Debuggable builds only: name of an assets bundle used as the seed instead of `bundle.js`.
     * See [seedBundleAssetName]. */
    const val SEED_BUNDLE_PROPERTY = "solrivia.seedBundle"
    private const val DEFAULT_SEED_BUNDLE = "bundle.js"

    /** Maps the result of the port activation to a handshake outcome, or null when the
     * handshake succeeded. An unresolved Promise evaluates to `[object Promise]`. */
    internal fun handshakeOutcomeOf(attempt: Attempt): HandshakeOutcome? = when (attempt) {
      is Attempt.Ok ->
        if (attempt.result == "[object Promise]") HandshakeOutcome.UNRESOLVED_PROMISE else null
      is Attempt.Failed -> HandshakeOutcome.REJECTED_BY_JS
      // Dead or Gone: the result is unknowable
      else -> HandshakeOutcome.RESULT_LOST
    }

    // Shared by all engine instances in the process.
    @Volatile private var jsSandbox: JavaScriptSandbox? = null
    private val sandboxMutex = Mutex()
  }

  /** Thrown when the message port activation handshake fails. */
  private class HandshakeFailure(
    val outcome: HandshakeOutcome,
    message: String,
  ) : IllegalStateException(message)

  /** Sealed result of a single [evaluateOnce] attempt. */
  sealed interface Attempt {
    data class Ok(val result: String) : Attempt
    data class Dead(val message: String?) : Attempt
    data class Failed(val message: String?) : Attempt
    object Gone : Attempt
  }

  private val engineId: Int = engineIdCounter.incrementAndGet()

  /** Isolate published for evaluation; null when none is live. */
  @Volatile private var jsIsolate: JavaScriptIsolate? = null
  /** Isolate created by the running bootstrap, before it is published. */
  @Volatile private var bootstrapIsolate: JavaScriptIsolate? = null
  /** Set when the bootstrap isolate was replaced before it could be published. */
  @Volatile private var bootstrapStomped: Boolean = false
  @Volatile private var currentSandbox: JavaScriptSandbox? = null
  @Volatile
  private var messagePort: MessagePort? = null
  private val isClosed = AtomicBoolean(false)

  // One thread serialises every isolate call, bridge frame and discard.
  private val singleThreadExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "$THREAD_NAME_PREFIX-$engineId")
  }
  private val singleThreadDispatcher = singleThreadExecutor.asCoroutineDispatcher()
  // SupervisorJob keeps a failed bootstrap or evaluation from cancelling the whole scope.
  val singleThreadScope = CoroutineScope(
    singleThreadDispatcher + CoroutineName("$THREAD_NAME_PREFIX-$engineId") + SupervisorJob(),
  )

  /** Non-null while a bootstrap is in flight. Guarded by [startLock]. */
  private var startDeferred: Deferred<Unit>? = null

  private val startLock = Any()

  /** Bounds how long a [start] caller waits for the cold start; logs when the wait times out. */
  private val coldStartWait = ColdStartWait(
    timeoutMs = COLD_START_WAIT_TIMEOUT_MS,
    onTimedOut = {
      logCritical("engine-start-wait-timed-out", "cold start still running after ${it}ms")
    },
  )

  // Only a published isolate counts; a bootstrap in progress does not.
  override fun isStarted(): Boolean = jsIsolate != null

  /**
   * Runs one evaluation on the engine thread against the published isolate, or, for a
   * bootstrap evaluation, against the isolate of the running bootstrap.
   */
  private suspend fun evaluateOnce(script: String, bootstrapEval: Boolean): Attempt =
    singleThreadScope.async {
      // Ordinary evaluations never reach an unpublished bootstrap isolate; only bootstrap
      // evaluations (bridge handshake, session replay) may use it before it is published.
      val target = jsIsolate
        ?: bootstrapIsolate?.takeIf { bootstrapEval }
        ?: return@async Attempt.Gone
      try {
        Attempt.Ok(target.evaluateJavaScriptAsync(script).await())
      } catch (e: CancellationException) {
        // Rethrown so cancelling the scope in close() ends the wait instead of becoming a Failed
        // attempt; evaluateJavaScript maps it to "engine closed".
        throw e
      } catch (e: EvaluationFailedException) {
        Attempt.Failed(e.message)
      } catch (e: EvaluationResultSizeLimitExceededException) {
        Attempt.Failed(e.message)
      } catch (e: JavaScriptException) {
        // EvaluationFailedException and EvaluationResultSizeLimitExceededException are subclasses
        // of JavaScriptException, so they must stay above this catch; otherwise a plain script
        // error would count as Dead and restart the engine.
        Attempt.Dead(e.message)
      } catch (e: Throwable) {
        Attempt.Failed(e.message)
      }
    }.await()

  override suspend fun evaluateJavaScript(script: String): EvaluateResult {
    if (isClosed.get()) return EvaluateFailure("engine closed")
    if (jsIsolate == null) {
      startOrLog()
    }
    // The bootstrap finished without publishing because its isolate was replaced; one more start
    // is made, and the flag is cleared first so it cannot loop.
    if (jsIsolate == null && bootstrapStomped) {
      bootstrapStomped = false
      startOrLog()
    }

    // start() can return without publishing (failure, timeout or close), so this is checked again.
    if (jsIsolate == null) return EvaluateFailure("engine not started")
    // What this call runs against: only these are discarded when it finds them dead.
    val isolate = jsIsolate
    val sandbox = currentSandbox
    return try {
      when (val attempt = evaluateOnce(script, bootstrapEval = false)) {
        is Attempt.Ok -> EvaluateSuccess(attempt.result)
        is Attempt.Dead -> restartAndRetry(script, isolate, sandbox)
        is Attempt.Failed -> {
          logCritical("engine-android-evaluate-failed", attempt.message)
          EvaluateFailure(attempt.message ?: "Exception")
        }
        // tear the engine down only when no bootstrap is in flight
        Attempt.Gone -> restartAndRetry(script, isolate, sandbox, discardCurrent = !bootstrapInFlight())
      }
    } catch (_: CancellationException) {
      EvaluateFailure("engine closed")
    }
  }

  /**
   * Optionally discards the [dead] isolate and its sandbox, starts the engine again and
   * retries the evaluation once.
   */
  private suspend fun restartAndRetry(
    script: String,
    dead: JavaScriptIsolate?,
    deadSandbox: JavaScriptSandbox?,
    discardCurrent: Boolean = true,
  ): EvaluateResult {
    if (discardCurrent) {
      discardIfStillCurrent(dead, deadSandbox)
    }
    startOrLog()
    if (jsIsolate == null) return EvaluateFailure("engine not started")
    val retried = jsIsolate
    val retriedSandbox = currentSandbox
    return when (val attempt = evaluateOnce(script, bootstrapEval = false)) {
      is Attempt.Ok -> EvaluateSuccess(attempt.result)
      Attempt.Gone -> EvaluateFailure("engine not started")
      is Attempt.Dead -> {
        logCritical("engine-android-terminated", attempt.message)
        // A second death gives up and discards, so the next call starts from scratch.
        discardIfStillCurrent(retried, retriedSandbox)
        EvaluateFailure(attempt.message ?: "SandboxDeadException")
      }
      is Attempt.Failed -> {
        logCritical("engine-android-evaluate-failed", attempt.message)
        EvaluateFailure(attempt.message ?: "Exception")
      }
    }
  }

  /**
   * Discards [isolate] and [sandbox] on the engine thread, each only while it is still current, so
   * a caller that found them dead after another caller restarted the engine leaves the new ones.
   */
  private suspend fun discardIfStillCurrent(isolate: JavaScriptIsolate?, sandbox: JavaScriptSandbox?) =
    singleThreadScope.async { discardIsolateAndSandbox(isolate, this@AndroidJavaScriptEngine, sandbox) }.await()

  /** The V2 bridge pump gave up: recycle the published isolate. */
  override suspend fun onBridgePumpGaveUp() {
    discardPublishedIsolate()
  }

  /** Delivers through the message port when there is one, otherwise through the base transport. */
  override suspend fun sendBridgeResult(messageId: Long, payloadJson: String) {
    val port = messagePort
    if (port == null) {
      // No port means V1, or V2 not set up yet.
      super.sendBridgeResult(messageId, payloadJson)
      return
    }
    sendFrameOrFallBackToV1(messageId, payloadJson) { frame ->
      port.postMessage(Message.createStringMessage(frame))
    }
  }

  /** [start] for evaluations: a failed bootstrap leaves the isolate unpublished and is logged. */
  private suspend fun startOrLog() {
    try {
      start()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      logCritical("engine-android-start-failed", e.message)
    }
  }

  override suspend fun start() {
    if (isClosed.get()) return
    if (jsIsolate != null) return
    // Single flight: concurrent callers share one bootstrap, and onBootstrapArmed runs only when a
    // new one is created.
    val deferred = synchronized(startLock) {
      // A bootstrap that published and ended since the check above leaves nothing to start.
      if (jsIsolate != null) return
      val existing = startDeferred
      if (existing != null) {
        existing
      } else {
        coldStartWait.onBootstrapArmed()
        val task = singleThreadScope.async {
          try {
            bootstrap()
          } finally {
            // Cleared under the lock even on failure, so a later start() can launch a new
            // bootstrap.
            synchronized(startLock) { startDeferred = null }
          }
        }
        startDeferred = task
        task
      }
    }
    try {
      coldStartWait.await(deferred)
    } catch (_: CancellationException) {
      // caller cancellation abandons the wait only; the bootstrap runs on and the
      // deferred serves other callers
    }
  }

  /**
   * @return true when a bootstrap coroutine is currently in flight.
   */
  private fun bootstrapInFlight(): Boolean = synchronized(startLock) { startDeferred != null }

  // False when no sandbox is connected.
  private fun sandboxSupports(feature: String): Boolean =
    currentSandbox?.isFeatureSupported(feature) == true

  override suspend fun bootstrapEvaluate(script: String): EvaluateResult {
    val attempt = evaluateOnce(script, bootstrapEval = true)
    return when (attempt) {
      is Attempt.Ok -> EvaluateSuccess(attempt.result)
      is Attempt.Dead -> EvaluateFailure(attempt.message ?: "isolate dead")
      Attempt.Gone -> EvaluateFailure("engine not started")
      is Attempt.Failed -> {
        logCritical("engine-android-evaluate-failed", attempt.message)
        EvaluateFailure(attempt.message ?: "Exception")
      }
    }
  }

  /**
   * Chooses the bridge transport for [isolate] and wires it. A failed V2 handshake falls
   * back to V1 unless the recovery discards the isolate, in which case false is returned.
   */
  private suspend fun setupBridge(isolate: JavaScriptIsolate?, status: JavaScriptEngine.Status?): Boolean {
    stopBridgePump()
    val bundleCapability = BridgeVersion.bundleCapability(status)
    setBundleBridgeCapability(bundleCapability)
    val choice = chooseBridgeTransport(
      isolate != null,
      forceTransportV1(),
      BridgeVersion.negotiate(status),
      sandboxSupports("JS_FEATURE_MESSAGE_PORTS"),
      sandboxSupports("JS_FEATURE_PROMISE_RETURN"),
    )
    if (choice is BridgeTransportChoice.V1PortsUnsupported) {
      logEngineInfo(
        "engine-bridge-ports-unsupported",
        "messagePorts=${choice.messagePorts} promiseReturn=${choice.promiseReturn} " +
            "webview=${webViewVersion()}",
      )
    }
    if (choice == BridgeTransportChoice.V2 && isolate != null) {
      try {
        setupMessagePort(isolate)
        setBridgeLevel(BridgeVersion.V2_MESSAGE_PORT)
        logBridgeNegotiated(BridgeVersion.V2_MESSAGE_PORT, bundleCapability)
        return true
      } catch (e: CancellationException) {
        throw e // never treat caller cancellation as a transport outcome
      } catch (e: Throwable) {
        val recovery =
          (e as? HandshakeFailure)?.outcome?.let(::handshakeRecovery) ?: HandshakeRecovery.FALL_BACK_TO_V1
        logCritical("engine-bridge-port-setup-failed", "recovery=$recovery: ${e.message}")
        // Returning false leaves the isolate unpublished; bootstrap stops here.
        if (recovery == HandshakeRecovery.DISCARD_ISOLATE) {
          discardBootstrapIsolate()
          return false
        }
      }
    }
    setBridgeLevel(BridgeVersion.V1_POLLING)
    logBridgeNegotiated(BridgeVersion.V1_POLLING, bundleCapability)
    readBridgeMessages()
    return true
  }

  private fun logBridgeNegotiated(transport: Int, capability: Int) {
    logEngineInfo(
      "engine-bridge-negotiated",
      "transport=$transport capability=$capability singleEngine=${transport >= BridgeVersion.V2_MESSAGE_PORT}",
    )
  }

  /** Closes the port and the current isolate, published or not. */
  private fun discardBootstrapIsolate() {
    runCatching { messagePort?.close() }
    messagePort = null
    (jsIsolate ?: bootstrapIsolate)?.close()
    jsIsolate = null
    bootstrapIsolate = null
  }

  /** Closes the port and the published isolate, if any. */
  private fun discardPublishedIsolate() {
    // Leaves any bootstrap isolate alone, so a running bootstrap is not broken.
    val isolate = jsIsolate ?: return
    runCatching { messagePort?.close() }
    messagePort = null
    runCatching { isolate.close() }
    jsIsolate = null
  }

  /** Drops [dead] and the port when [dead] is still the published or bootstrap isolate. */
  internal fun discardIsolateIfSame(dead: JavaScriptIsolate) {
    // A termination callback can arrive after its isolate was replaced; the identity check keeps
    // it from closing the newer isolate and its port.
    if (jsIsolate === dead || bootstrapIsolate === dead) {
      runCatching { messagePort?.close() }
      messagePort = null
      runCatching { dead.close() }
      if (jsIsolate === dead) jsIsolate = null
      if (bootstrapIsolate === dead) bootstrapIsolate = null
    }
  }

  /** Closes the shared sandbox when it is still [dead]. */
  internal suspend fun discardSandboxIfSame(dead: JavaScriptSandbox?) {
    sandboxMutex.withLock {
      // The sandbox is shared by every engine; the identity check keeps one engine's late
      // termination callback from closing a sandbox another engine already recreated.
      if (dead != null && jsSandbox === dead) {
        runCatching { jsSandbox?.close() }
        jsSandbox = null
      }
    }
  }

  /**
   * Creates the bridge channel on [target] and activates it from the bundle. The port
   * is kept only when the activation succeeds; otherwise it is closed and a
   * [HandshakeFailure] carrying the outcome is thrown.
   */
  private suspend fun setupMessagePort(target: JavaScriptIsolate) {
    // The listener runs on the engine thread; non-string messages are ignored.
    val port = target.createMessageChannel(
      MESSAGE_PORT_NAME,
      singleThreadExecutor,
    ) { message ->
      // 0: string message
      if (message.type == 0) {
        onBridgeCallFrame(message.string)
      }
    }
    // Runs as a bootstrap evaluation because during bootstrap the isolate is not published yet.
    val attempt = evaluateOnce("javaScriptEngineBridge.activateMessagePort(`$MESSAGE_PORT_NAME`);", bootstrapEval = true)
    val outcome = handshakeOutcomeOf(attempt)
    if (outcome == null) {
      // Kept only after activation succeeds, so sendBridgeResult never posts to a port the bundle
      // did not accept.
      messagePort = port
      return
    }
    runCatching { port.close() }
    throw HandshakeFailure(outcome, "activateMessagePort: $attempt")
  }

  private fun webViewVersion(): String =
    runCatching { WebView.getCurrentWebViewPackage()?.versionName }.getOrNull() ?: "unknown"

  override fun close() {
    // compareAndSet makes close() run once. Each step has its own try, so one failure does not
    // skip the rest.
    if (!isClosed.compareAndSet(false, true)) return
    try {
      try { super.close() } catch (e: Throwable) { Log.w(TAG, "close: super.close failed", e) }
      // In-flight evaluations see CancellationException and report "engine closed".
      try { singleThreadScope.cancel("engine closed") } catch (e: Throwable) { Log.w(TAG, "close: scope cancel failed", e) }
      try { messagePort?.close() } catch (e: Throwable) { Log.w(TAG, "close: port close failed", e) }
      messagePort = null
      try { (jsIsolate ?: bootstrapIsolate)?.close() } catch (e: Throwable) { Log.w(TAG, "close: isolate close failed", e) }
      jsIsolate = null
      bootstrapIsolate = null
    } finally {
      // Shut down last, after the scope that dispatches onto it is cancelled.
      try { singleThreadExecutor.shutdownNow() } catch (e: Throwable) { Log.w(TAG, "close: executor shutdown failed", e) }
    }
  }

  private fun forceTransportV1(): Boolean {
    // Release builds ignore the system property.
    val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    if (!debuggable) return false
    // A missing property gives null, which compares as not equal, so V1 is not forced.
    return runCatching { System.getProperty(FORCE_TRANSPORT_V1_PROPERTY) }.getOrNull()
      .equals("true", ignoreCase = true)
  }

  /** The seed bundle asset: [SEED_BUNDLE_PROPERTY] on debuggable builds, else `bundle.js`. */
  private fun seedBundleAssetName(): String {
    val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    if (debuggable) {
      val name = runCatching { System.getProperty(SEED_BUNDLE_PROPERTY) }.getOrNull()
      if (!name.isNullOrBlank()) return name
    }
    return DEFAULT_SEED_BUNDLE
  }

  /** Reads the seed bundle and its `info.json` from the assets. */
  @Throws(IOException::class)
  private fun getBundleFromAssets(): Pair<String, JSBundleSource.Info> {
    // info.json is read even when a different seed asset is chosen.
    val data = context.assets.open(seedBundleAssetName()).bufferedReader().use { it.readText() }
    val info = defaultJson.decodeFromString<JSBundleSource.Info>(
      context.assets.open("info.json").bufferedReader().use { it.readText() },
    )

    return data to info
  }

  // A cached bundle is preferred over the bundled assets.
  @Throws(IOException::class)
  override suspend fun mainScriptFallback(): Pair<String, JSBundleSource.Info> = getBundleFromCache() ?: getBundleFromAssets()

  /**
   * Connects the shared sandbox, creates an isolate, runs the main script (falling back
   * to the cached or bundled script when the loaded one fails), sets up the bridge and
   * publishes the isolate unless it was replaced meanwhile.
   */
  private suspend fun bootstrap() {
    // The mutex stops concurrent engines from connecting the process-wide sandbox twice.
    sandboxMutex.withLock {
      if (jsSandbox == null) {
        jsSandbox = JavaScriptSandbox.createConnectedInstanceAsync(context).await()
      }
    }

    // every isolate gets its termination callback and console forwarding here
    fun createIsolate(): JavaScriptIsolate? {
      val sb = jsSandbox
      // With no sandbox the isolate is null, execMainScript yields null, and the bootstrap fails
      // as not loaded.
      val isolate = sb?.createIsolate()
      isolate?.addOnTerminatedCallback {
        // Moves to the engine thread so the discard is serialised with evaluations; captures sb so
        // only that sandbox is dropped.
        singleThreadScope.launch {
          discardIsolateAndSandbox(isolate, this@AndroidJavaScriptEngine, sb)
        }
      }
      // forward bundle console output to logcat
      isolate?.setConsoleCallback { message ->
        val text = message.message
        // These are the ConsoleMessage level constants: log, debug, info, error, warning; debug is
        // printed only when IS_DEBUG.
        when (message.level) {
          1 -> Log.v(TAG, "console.log: $text")
          2 -> if (IS_DEBUG) Log.d(TAG, "console.debug: $text")
          4 -> Log.i(TAG, "console.info: $text")
          8 -> Log.e(TAG, "console.error: $text")
          16 -> Log.w(TAG, "console.warn: $text")
          else -> Log.v(TAG, "console: $text")
        }
      }
      return isolate
    }

    // execMainScript reads ref.element when it runs, so after the isolate is replaced below, the
    // fallback script runs in the new isolate.
    val ref = Ref.ObjectRef<JavaScriptIsolate?>()
    ref.element = createIsolate()
    val execMainScript: suspend (String) -> JavaScriptEngine.Status? = { script ->
      runCatching { execMainScript(ref, this, script) }.getOrNull()
    }
    val info: JavaScriptEngine.Status?
    try {
      if (localBundle) {
        val (seedScript) = getBundleFromAssets()
        info = execMainScript(seedScript)
        check(info?.loaded == true) { "js bundle not loaded" }
      } else {
        val (_, fallbackInfo) = mainScriptFallback()
        // The fallback bundle supplies only its version here; without one, "0" is sent, e.g.
        // loadMainScript("0").
        val freshBundleVersion = fallbackInfo.version ?: "0"
        val (fetchedScript, fetchedInfo) = checkNotNull(loadMainScript(freshBundleVersion)) { "js bundle not loaded" }
        val firstInfo = execMainScript(fetchedScript)
        if (firstInfo?.loaded != true) {
          // A fresh isolate runs the fallback, so it never sees globals left behind by the failed
          // script.
          ref.element?.close()
          ref.element = createIsolate()
          val (fallbackScript) = mainScriptFallback()
          info = execMainScript(fallbackScript)
          if (info?.loaded != true) {
            logCritical("engine-android-bundle-not-loaded", info.toString())
            throw IllegalStateException("js bundle not loaded")
          }
        } else {
          info = firstInfo
          // Only a bundle that reported loaded is cached.
          saveBundleToCache(fetchedScript, fetchedInfo)
        }
      }
    } catch (e: Throwable) {
      // A failed start closes the isolate it created, so none is left open.
      ref.element?.close()
      throw e
    }

    // Set before setupBridge, because sandboxSupports reads it.
    currentSandbox = jsSandbox
    // Lets bootstrap evaluations reach this isolate before it is published.
    bootstrapIsolate = ref.element
    if (!setupBridge(ref.element, info)) {
      return
    }
    replayAdSessions()
    // The isolate may have been discarded or replaced while the bridge was set up or sessions were
    // replayed; only the same instance is published.
    if (bootstrapIsolate === ref.element) {
      jsIsolate = ref.element
      bootstrapIsolate = null // ownership transferred to jsIsolate
      coldStartWait.onStarted()
    } else {
      // the bootstrap isolate was replaced during bridge setup: the next evaluation restarts
      bootstrapStomped = true
    }
  }
}
