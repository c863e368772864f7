package com.solrivia.mobile

import com.solrivia.mobile.js.AdSessionRegistry
import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import com.solrivia.mobile.js.modules.SharedHttpClients
import com.solrivia.mobile.logger.LogContext
import com.solrivia.mobile.logger.LogService
import com.solrivia.mobile.logger.LogSource
import com.solrivia.mobile.logger.kotlinSdkEvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Mobile-facing Solrivia SDK core shim.
 */
public class SolriviaMobileInternal(
  private val initialization: Initialization,
  private val paramsHolder: InitParamsHolder,
  private val javaScriptEngine: JavaScriptEngine,
  public val adSessionRegistry: AdSessionRegistry? = null,
  private val logService: LogService? = null,
  // Supplies the log context attached to session events.
  private val logContextProvider: () -> LogContext = { LogContext() },
) {
  public companion object {
    private var _instance: SolriviaMobileInternal? = null
    public val instance: SolriviaMobileInternal? get() = _instance
    public val VERSION: String get() = SDK_VERSION

    private const val INIT_WAIT_TIMEOUT_MS = 10_000L
  }

  @Volatile
  private var initDeferred: CompletableDeferred<Unit>? = null

  @Volatile
  private var initWaitTimedOut: Boolean = false

  private var _isInitialized: Boolean = false

  public val isInitialized: Boolean get() = _isInitialized

  internal var initWaitTimeoutMs: Long = INIT_WAIT_TIMEOUT_MS

  /** The negotiated `__solrivia_bridge` level of the shared engine. */
  public val bridgeLevel: Int get() = javaScriptEngine.bridgeLevel()

  /** The runtime bundle's `__solrivia_bridge` capability. */
  public val bundleBridgeCapability: Int get() = javaScriptEngine.bundleBridgeCapability()

  /** The shared JS engine (bundle + bridge). */
  public val sharedEngine: JavaScriptEngine
    get() = javaScriptEngine

  public suspend fun init(initParams: InitParams): InitResult = withContext(solriviaMain) {
    // This is set before the initialized check, so instance points at the last object whose init
    // was called.
    _instance = this@SolriviaMobileInternal

    // A repeated init after success returns at once and keeps the first params.
    if (isInitialized) {
      return@withContext InitSuccess
    }

    paramsHolder.params = initParams
    // This is created before initialization runs, so awaitInit callers that arrive mid-init
    // suspend on it instead of throwing.
    initDeferred = CompletableDeferred()
    // This is reset so that bounded waits apply again to this init run.
    initWaitTimedOut = false
    when (
      val result = initialization.init(
        Initialization.InitParams(
          initParams.key,
          paramsHolder.sdkPlugin.pluginName
        )
      )
    ) {
      Initialization.Result.Success -> {
        _isInitialized = true
        // Pre-open the shared ORTB connection during init.
        SharedHttpClients.warmUp("ortb", "https://ortb.exchange.example/")
        val nowMs = solriviaNowMs()
        javaScriptEngine.evaluateJavaScript("adService.sendEvent(`sdk-init`, undefined, undefined, undefined, $nowMs)")
        initDeferred?.complete(Unit)
        InitSuccess
      }
      is Initialization.Result.Failure -> {
        val nowMs = solriviaNowMs()
        val escapedError = result.error.escapeForJs()
        javaScriptEngine.evaluateJavaScript("adService.sendEvent(`sdk-init`, 1, `$escapedError`, undefined, $nowMs)")
        // Awaiters rethrow this IllegalStateException, which getBidToken and getFlag map to their
        // fallback values.
        initDeferred?.completeExceptionally(
          IllegalStateException("Solrivia SDK init failed: ${result.error}")
        )
        InitFailure(result.error)
      }
    }
  }

  public suspend fun awaitInit() {
    val deferred = initDeferred
      ?: throw IllegalStateException("Solrivia SDK not initialized")
    deferred.await()
  }

  /**
   * Wait for SDK init, but only up to [initWaitTimeoutMs], so an init that never completes cannot hang a caller.
   *
   * On timeout the wait is marked as failed, a session event is logged, and later calls return
   * immediately until the next `init()`.
   * @throws IllegalStateException when no `init()` was ever called.
   */
  internal suspend fun awaitInitBounded() {
    val deferred = initDeferred
      ?: throw IllegalStateException("Solrivia SDK not initialized")
    // A finished init returns at once or rethrows its failure, even after an earlier timeout; the
    // timed-out flag only matters while init is still pending.
    if (deferred.isCompleted) {
      deferred.await()
      return
    }
    // After one timed-out wait, later callers go on without waiting until the next init() clears
    // the flag.
    if (initWaitTimedOut) return
    // The result is null only on timeout, because a completed await yields Unit.
    if (withTimeoutOrNull(initWaitTimeoutMs) { deferred.await() } == null) {
      initWaitTimedOut = true
      logSessionEvent(
        eventName = "ad-session-init-wait-failed",
        detail = "init wait timed out after ${initWaitTimeoutMs}ms",
      )
    }
  }

  /**
   * Get bid token from the SDK's JS bid token service.
   *
   * @param params BidTokenParams passed to the service
   * @return bid token string, or an empty string when the SDK is not initialized or evaluation fails
   */
  public suspend fun getBidToken(params: BidTokenParams): String {
    return try {
      awaitInit()
      val paramsJson = defaultJson.encodeToString(params).escapeForJs()
      val js = "bidTokenService.get(`$paramsJson`);"
      when (val result = javaScriptEngine.evaluateJavaScript(js)) {
        is JavaScriptEngine.EvaluateSuccess -> result.result
        is JavaScriptEngine.EvaluateFailure -> ""
      }
    } catch (cancellation: CancellationException) {
      // Cancellation is rethrown so it is not turned into an empty token.
      throw cancellation  // Respect structured concurrency
    } catch (_: IllegalStateException) {
      ""
    } catch (throwable: Throwable) {
      throwable.printStackTrace()
      ""
    }
  }

  /**
   * Get the value of flag [key] from the JS flags service, or null when the service is
   * missing, the value is absent or evaluation fails. Only cancellation is rethrown.
   */
  public suspend fun getFlag(key: String): String? {
    return try {
      awaitInit()
      // JSON-encoding yields a quoted, escaped JS string literal; for example, a"b becomes "a\"b".
      val keyJson = defaultJson.encodeToString(key)
      // The script always returns JSON text, so a missing service or absent value decodes to null.
      // A non-string value fails decoding and ends in the generic catch.
      val js = "(function(){ var s = typeof solriviaFlagsService !== 'undefined' ? solriviaFlagsService : null; if (!s || typeof s.get !== 'function') return JSON.stringify(null); return JSON.stringify(s.get($keyJson)); })()"
      when (val result = javaScriptEngine.evaluateJavaScript(js)) {
        is JavaScriptEngine.EvaluateSuccess -> defaultJson.decodeFromString<String?>(result.result)
        is JavaScriptEngine.EvaluateFailure -> null
      }
    } catch (cancellation: CancellationException) {
      throw cancellation
    } catch (_: IllegalStateException) {
      null
    } catch (throwable: Throwable) {
      throwable.printStackTrace()
      null
    }
  }

  public fun onDestroy() {
    // Pending awaitInit calls fail with cancellation, and clearing the deferred makes later calls
    // throw "not initialized".
    initDeferred?.cancel()
    initDeferred = null
    // Each handle is invalidated on its own, so one failure does not stop the others or the engine
    // close.
    adSessionRegistry?.tearDown()?.forEach { handle ->
      @Suppress("TooGenericExceptionCaught")
      try { handle.invalidateForSdkTeardown() } catch (_: Throwable) {}
    }
    @Suppress("TooGenericExceptionCaught")
    try { javaScriptEngine.close() } catch (_: Throwable) {}
    // This only clears the singleton if it still refers to this object, so destroying an older
    // instance keeps a newer one.
    if (_instance === this) {
      _instance = null
    }
  }

  /**
   * Scope for fire-and-forget events; uncaught failures are printed and never reach the caller.
   */
  private val eventScope = CoroutineScope(solriviaMain + SupervisorJob() + CoroutineExceptionHandler { _, throwable ->
    @Suppress("TooGenericExceptionCaught")
    try { println(throwable.stackTraceToString()) } catch (_: Throwable) {}
  })

  /** Best-effort diagnostic-event emitter; failures are ignored. */
  internal fun logSessionEvent(eventName: String, error: String? = null, detail: String? = null, errorCode: Int? = 60002) {
    // Without a log service, events are dropped.
    val service = logService ?: return
    eventScope.launch { runCatching { service.send(kotlinSdkEvent(eventName, error, logContextProvider(), errorCode, detail)) } }
  }

  // Sends an event to the JS ad service, tagged with the given source.
  public fun sendEvent(
    eventName: String,
    params: Map<String, Any>? = null,
    source: LogSource = LogSource.JS,
  ) {
    // Events sent before a successful init are dropped.
    if (!isInitialized) return
    // The timestamp is taken at call time, not when the launched evaluation runs.
    val eventTs = solriviaNowMs()

    val escapedEvent = eventName.escapeForJs()
    // A null or empty map is passed as JS null rather than an empty object.
    val escapedParams = if (params.isNullOrEmpty()) {
      "null"
    } else {
      // Every value becomes its toString() string; for example, 3 becomes "3" and true becomes
      // "true".
      val jsonParams = JsonObject(params.mapValues { (_, value) -> JsonPrimitive(value.toString()) })
      "`${jsonParams.toString().escapeForJs()}`"
    }
    // Runs on the SDK's own scope, detached from the caller; failures other than cancellation are swallowed.
    eventScope.launch {
      @Suppress("TooGenericExceptionCaught")
      try {
        javaScriptEngine.evaluateJavaScript("adService.sendEvent(`$escapedEvent`, undefined, null, $escapedParams, $eventTs, `${source.wire}`)")
      } catch (cancellation: CancellationException) {
        throw cancellation
      } catch (_: Throwable) {}
    }
  }

  /**
   * Replace the SDK-level custom props in the stored init params.
   * Has no effect before `init()`.
   *
   * @param props custom properties to set
   */
  public fun setCustomProps(props: Map<String, String>?) {
    val currentParams = paramsHolder.params ?: run {
      println("Solrivia: setCustomProps called before init(); pass customProps via InitParams instead")
      return
    }
    // The whole map is replaced, not merged; null clears it.
    paramsHolder.params = currentParams.copy(customProps = props)
  }

  /**
   * Set the SDK-level privacy params in the stored init params.
   * Has no effect before `init()`.
   */
  public fun setPrivacyParams(params: PrivacyParams?) {
    val currentParams = paramsHolder.params ?: run {
      println("Solrivia: setPrivacyParams called before init(); pass privacyParams via InitParams instead")
      return
    }
    // Passing null clears the stored privacy params.
    paramsHolder.params = currentParams.copy(privacyParams = params)
  }
}
