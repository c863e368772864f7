package com.solrivia.mobile

import android.app.Application
import android.content.Context
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.FetchLogTransport
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.interstitialads.AndroidAdDialog
import com.solrivia.mobile.js.AdSessionRegistry
import com.solrivia.mobile.js.AndroidAppDataService
import com.solrivia.mobile.js.AndroidApplication
import com.solrivia.mobile.js.AndroidDeviceContextService
import com.solrivia.mobile.js.AndroidLocalStorage
import com.solrivia.mobile.js.JSBundleSource
import com.solrivia.mobile.js.JavaScriptModules
import com.solrivia.mobile.js.createJavaScriptEngine
import com.solrivia.mobile.js.logContextFromAppData
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.logger.FetchLogService
import com.solrivia.mobile.logger.LogSource
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Public entry point. It holds at most one SolriviaMobileInternal and one coroutine scope for the
 * callback-style calls.
 */
object SolriviaMobile {
    /**
     * The solrivia mobile SDK version.
     */
    @JvmStatic
    val VERSION: String
        get() = SolriviaMobileInternal.VERSION

    // Crash handler attached to the scope
    private val crashHandler = CoroutineExceptionHandler { _, ex -> ex.printStackTrace() }

    // Created lazily by ensureScope (and recreated once inactive); onDestroy cancels it
    // and clears the field. Access is serialized by the object's lock.
    @Volatile
    private var scope: CoroutineScope? = null

    /**
     * Reuses the scope while it is active and otherwise builds a new one, so callback calls made
     * after onDestroy still run. The lock stops two threads from creating two scopes.
     */
    @Synchronized
    private fun ensureScope(): CoroutineScope = scope?.takeIf { it.isActive } ?: newScope().also { scope = it }

    /**
     * Clears the field under the lock and hands back the old scope for the caller to cancel.
     * Returns null if no scope exists.
     */
    @Synchronized
    private fun detachScope(): CoroutineScope? {
        val old = scope
        scope = null
        return old
    }

    /**
     * Stays null until the first initialize and goes back to null after onDestroy. Every public
     * call treats null as "not initialized".
     */
    private var solriviaMobileInternal: SolriviaMobileInternal? = null

    @JvmStatic
    suspend fun initialize(
        context: Context,
        initParams: InitParams,
    ): InitResult {
        // Register the activity-lifecycle tracker before any SDK construction.
        // Unregistered first, so a repeated initialize does not register the tracker twice.
        (context.applicationContext as? Application)?.run {
            unregisterActivityLifecycleCallbacks(ForegroundActivityTracker)
            registerActivityLifecycleCallbacks(ForegroundActivityTracker)
        }

        // Only create SolriviaMobileInternal on initialization
        // Do not recreate on repeated initialization calls
        var internal = solriviaMobileInternal
        // The object graph is built only on the first call. Later calls reuse it and only rerun
        // init.
        if (internal == null) {
            // Every component gets the application context, so no Activity is kept alive by the
            // SDK.
            val appData = AndroidAppDataService(context.applicationContext, InitParamsHolder)

            // Create WebViewChannel instance for JS bridge communication
            val webViewChannel = DefaultWebViewChannel()

            // Create Fetch
            val fetch = Fetch()

            // Create live log transport
            val logTransport = FetchLogTransport(fetch)
            // This single log service is shared by the bundle source, the engine and
            // SolriviaMobileInternal.
            val logService = FetchLogService(logTransport)

            // Create LogContext provider populated from app data
            val logContextProvider = logContextFromAppData(appData)

            // Create Android-specific device data service
            val deviceDataService = AndroidDeviceDataService(context.applicationContext, InitParamsHolder.sdkPlugin)

            // Create AdSessionRegistry
            val adSessionRegistry = AdSessionRegistry()

            // Create JavaScript modules with required dependencies
            val javaScriptModules =
                JavaScriptModules(
                    fetch = fetch,
                    appDataService = appData,
                    deviceDataService = DeviceDataServiceModule(deviceDataService),
                    adDialog =
                        DefaultAdDialog(
                            AndroidAdDialog(context.applicationContext, webViewChannel),
                        ),
                    localStorage = AndroidLocalStorage(context.applicationContext),
                    deviceContextService = AndroidDeviceContextService(context.applicationContext),
                    application = AndroidApplication(context.applicationContext),
                    webViewChannel = webViewChannel,
                    storeKit = NoOpStoreKit(),
                    adAttributionKit = NoOpAdAttributionKit(),
                    adSessionRegistry = adSessionRegistry,
                    logService = logService,
                    logContextProvider = logContextProvider,
                )

            // Create JSBundleSource to manage bundle loading
            val bundleSource =
                JSBundleSource(
                    cachePath = context.applicationContext.cacheDir.absolutePath,
                    appDataService = appData,
                    logService = logService,
                )

            // Create JavaScriptEngine instance
            val javaScriptEngine =
                createJavaScriptEngine(
                    context = context.applicationContext,
                    javaScriptModules = javaScriptModules,
                    bundleSource = bundleSource,
                    logService = logService,
                    logContextProvider = logContextProvider,
                )

            // Create initialization service with JavaScript engine
            val initialization = Initialization(javaScriptEngine)

            // Create SolriviaMobileInternal instance
            internal =
                SolriviaMobileInternal(
                    initialization = initialization,
                    paramsHolder = InitParamsHolder,
                    javaScriptEngine = javaScriptEngine,
                    adSessionRegistry = adSessionRegistry,
                    logService = logService,
                    logContextProvider = logContextProvider,
                )

            // Stored before init runs, so isInitialized and the other calls reach this instance
            // even while init is still in progress.
            solriviaMobileInternal = internal
        }

        // Runs on every call, including repeats, with the params passed this time.
        return internal.init(initParams)
    }

    /**
     * Initializes the Solrivia Mobile SDK.
     *
     * Returns immediately — the initialization runs asynchronously on the SDK scope.
     *
     * @param context Application context
     * @param initParams Configuration parameters including zone
     * @param callback Receives the initialization result
     */
    @JvmStatic
    fun initialize(
        context: Context,
        initParams: InitParams,
        callback: (InitResult) -> Unit,
    ) {
        // If initialize throws, crashHandler receives the exception and the callback is never
        // invoked.
        ensureScope().launch { callback(initialize(context, initParams)) }
    }

    /**
     * Checks if the SDK has been initialized.
     *
     * @return true if the SDK is initialized
     */
    @JvmStatic
    fun isInitialized(): Boolean = solriviaMobileInternal?.isInitialized ?: false

    /**
     * Requests a bid token.
     *
     * @param params Bid token request parameters
     * @return Bid token, or an empty string if the SDK isn't initialized or no token was returned
     */
    @JvmStatic
    suspend fun getBidToken(params: BidTokenParams): String {
        // Returns "" when the SDK is not initialized, and also when the call yields null.
        if (solriviaMobileInternal == null) return ""
        return solriviaMobileInternal?.getBidToken(params) ?: ""
    }

    @JvmStatic
    fun getBidToken(
        params: BidTokenParams,
        callback: (String?) -> Unit,
    ) {
        // The initialized check runs when the coroutine starts, not when getBidToken is called.
        // The callback always receives a String and never null.
        ensureScope().launch {
            if (solriviaMobileInternal == null) {
                callback("")
                return@launch
            }
            callback(solriviaMobileInternal?.getBidToken(params) ?: "")
        }
    }

    /**
     * Fetches a flag value from the flag store.
     *
     * @param key The flag key
     * @param callback Receives the flag value, or null if the SDK isn't initialized or no value was returned
     */
    @JvmStatic
    fun getFlag(
        key: String,
        callback: (String?) -> Unit,
    ) {
        // The callback receives null when the SDK is not initialized.
        ensureScope().launch {
            val result = solriviaMobileInternal?.getFlag(key)
            callback(result)
        }
    }

    /**
     * The order matters: the internal state is torn down and cleared first, then the scope is
     * cancelled. Callbacks that were launched but have not finished may never fire. A later
     * initialize rebuilds everything.
     */
    @JvmStatic
    fun onDestroy() {
        solriviaMobileInternal?.onDestroy()
        solriviaMobileInternal = null
        detachScope()?.cancel()
    }

    /**
     * AndroidDeviceDataService reads sdkPlugin only when the first initialize builds it. Set the
     * plugin before that call.
     */
    @JvmStatic
    fun setSdkPlugin(sdkPlugin: SdkPlugin) {
        InitParamsHolder.sdkPlugin = sdkPlugin
    }

    /**
     * Does nothing before initialize, and the params are not kept.
     */
    @JvmStatic
    fun setPrivacyParams(params: PrivacyParams?) {
        solriviaMobileInternal?.setPrivacyParams(params)
    }

    /**
     * Does nothing before initialize, and the props are not kept.
     */
    @JvmStatic
    fun setCustomProps(props: Map<String, String>?) {
        solriviaMobileInternal?.setCustomProps(props)
    }

    /**
     * Tracks an SDK event (e.g., ad loaded/shown/clicked/closed by mediation SDKs).
     *
     * @param eventName Event name
     * @param params Optional event parameters
     * @param source Event source
     * @return Unit, or null if the SDK isn't initialized
     */
    @JvmStatic
    @JvmOverloads
    fun sendEvent(
        eventName: String,
        params: Map<String, Any>? = null,
        source: LogSource = LogSource.JS,
    ) = solriviaMobileInternal?.sendEvent(eventName, params, source)

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. crashHandler catches
     * exceptions that nothing else handles.
     */
    private fun newScope(): CoroutineScope = CoroutineScope(solriviaMain + CoroutineName("SolriviaMobile") + SupervisorJob() + crashHandler)
}
