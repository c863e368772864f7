package com.solrivia.mobile.js

import com.solrivia.mobile.ads.scene.BidExtAak
import com.solrivia.mobile.ads.scene.BidExtSkadn
import com.solrivia.mobile.solriviaMain
import com.solrivia.mobile.js.modules.AdAttributionKit
import com.solrivia.mobile.js.modules.AdDialogModule
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.js.modules.AppDataService
import com.solrivia.mobile.js.modules.Application
import com.solrivia.mobile.js.modules.ClosableModule
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceContextService
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.js.modules.InAppMemoryCache
import com.solrivia.mobile.js.modules.InAppMemoryCacheCommon
import com.solrivia.mobile.js.modules.LocalStorage
import com.solrivia.mobile.js.modules.SetTimeout
import com.solrivia.mobile.js.modules.StoreKit
import com.solrivia.mobile.logger.LogContext
import com.solrivia.mobile.logger.LogService
import com.solrivia.mobile.logger.kotlinSdkEvent

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer

/**
 * JavaScriptModules dispatches JavaScript bridge calls coming from WebView-hosted ads. It routes
 * string-based "module.method" requests to the injected native modules (setTimeout, fetch,
 * storage, device services, scene switching, StoreKit, AdAttributionKit) and delivers results
 * back to the caller through the provided payload callback.
 *
 * The method name strings form the JS-to-native contract.
 */
class JavaScriptModules(
    private val setTimeout: SetTimeout = SetTimeout(),
    private val fetch: Fetch = Fetch(),
    private val inAppMemoryCache: InAppMemoryCache = InAppMemoryCacheCommon,
    private val appDataService: AppDataService,
    private val deviceDataService: DeviceDataServiceModule,
    private val adDialog: AdDialogModule,
    private val localStorage: LocalStorage,
    private val deviceContextService: DeviceContextService,
    private val adViewController: AdViewController? = null,
    private val application: Application,
    // The WebView SDK-bridge channel; `webViewChannel.*` calls are dispatched to it.
    private val webViewChannel: DefaultWebViewChannel,
    // Target of the `storeKit.*` bridge methods.
    private val storeKit: StoreKit,
    // Target of the `adAttributionKit.*` bridge methods.
    private val adAttributionKit: AdAttributionKit,
    private val adSessionRegistry: AdSessionRegistry? = null,
    private val logService: LogService? = null,
    /** Supplies the LogContext attached to logged events. Defaults to an empty context. */
    private val logContextProvider: () -> LogContext = { LogContext() },
    ) {

    /**
     * Secondary constructor without a session registry or log service. Delegates to the primary
     * constructor with [setTimeout] defaulting to `SetTimeout()`.
     */
    constructor(
        fetch: Fetch,
        appDataService: AppDataService,
        deviceDataService: DeviceDataServiceModule,
        adDialog: AdDialogModule,
        localStorage: LocalStorage,
        deviceContextService: DeviceContextService,
        adViewController: AdViewController? = null,
        application: Application,
        webViewChannel: DefaultWebViewChannel,
        storeKit: StoreKit,
        adAttributionKit: AdAttributionKit,
    ) : this(
        SetTimeout(),
        fetch,
        InAppMemoryCacheCommon,
        appDataService,
        deviceDataService,
        adDialog,
        localStorage,
        deviceContextService,
        adViewController,
        application,
        webViewChannel,
        storeKit,
        adAttributionKit,
    )

    /**
     * Secondary constructor without an [adViewController]. Forwards to the secondary constructor
     * above with a null AdViewController.
     */
    constructor(
        fetch: Fetch,
        appDataService: AppDataService,
        deviceDataService: DeviceDataServiceModule,
        adDialog: AdDialogModule,
        localStorage: LocalStorage,
        deviceContextService: DeviceContextService,
        application: Application,
        webViewChannel: DefaultWebViewChannel,
        storeKit: StoreKit,
        adAttributionKit: AdAttributionKit,
    ) : this(
        fetch,
        appDataService,
        deviceDataService,
        adDialog,
        localStorage,
        deviceContextService,
        null,
        application,
        webViewChannel,
        storeKit,
        adAttributionKit,
    )

    /**
     * Exposes the injected [adSessionRegistry] to the rest of the library.
     */
    internal val sessionRegistry: AdSessionRegistry? get() = adSessionRegistry

    /**
     * Process callMethod
     *
     * - Bridge APIs return the call result via `onPayload` as a JSON object string
     *   (e.g., "{}", "{\"data\":...}" or "{\"error\":...}").
     * - A call may carry an optional `adId` in its props. When an [adSessionRegistry] is
     *   configured, the call is routed to that ad's modules; an `adId` with no live session is
     *   rejected with an error and the stale call is logged. When no registry is configured, or
     *   no `adId` is supplied, the modules injected into this instance are used.
     */
    suspend fun callMethod(
        method: String?,
        props: JsonElement?,
        onPayload: suspend (String) -> Unit,
        evaluateJavaScript: suspend (String) -> Unit
    ) {
        // A call carrying an adId whose session is unknown is rejected with
        // "ad session '<id>' is destroyed" and reported to the log service.
        val adId = adIdOf(props)
        // The registry is consulted only when both a registry and an adId are present. A null
        // result here is the only signal that the session is gone.
        val modules = if (adSessionRegistry != null && adId != null) adSessionRegistry.modules(adId) else null
        // Calls without an adId, or bridges without a registry, skip this check and fall through
        // to the instance's own modules.
        if (adSessionRegistry != null && adId != null && modules == null) {
            logService?.send(
                kotlinSdkEvent(
                    eventName = "bridge-stale-ad-id",
                    message = "adId=$adId method=$method",
                    ctx = logContextProvider()
                )
            )
            // Replies are delivered on the main immediate dispatcher, the same as every other
            // reply path in this class.
            withContext(solriviaMain.immediate) {
                onPayload(errorPayload("ad session '$adId' is destroyed"))
            }
            return
        }
        // Only these five modules are per-ad. setTimeout, fetch, inAppMemoryCache, appDataService,
        // deviceDataService, localStorage, deviceContextService and application always come from
        // this instance, even when an ad session matched.
        val adDialog = modules?.adDialog ?: this.adDialog
        val webViewChannel = modules?.webViewChannel ?: this.webViewChannel
        // This can still be null when neither the session nor this instance has a controller. The
        // adViewController branches below handle that case.
        val adViewController = modules?.adViewController ?: this.adViewController
        val storeKit = modules?.storeKit ?: this.storeKit
        val adAttributionKit = modules?.adAttributionKit ?: this.adAttributionKit
        // A null method matches no branch and lands in else, replying "method 'null' is not
        // found".
        when (method) {
            "setTimeout" -> setTimeout.setTimeout(props, onPayload)

            "fetch" -> fetch.fetch(props, onPayload)

            "inAppMemoryCache.getItem" -> inAppMemoryCache.getItem(props, onPayload)

            "inAppMemoryCache.setItem" -> inAppMemoryCache.setItem(props, onPayload)

            "appDataService.getAppData" -> appDataService.getAppData(onPayload)

            "deviceDataService.getDeviceData" -> deviceDataService.getDeviceData(onPayload)

            "adDialog.load" -> adDialog.load(props, onPayload, evaluateJavaScript)

            "adDialog.show" -> adDialog.show(props, onPayload, evaluateJavaScript)

            "adDialog.dismiss" -> adDialog.dismiss(onPayload)

            "adViewController.dismiss" -> {
                // Without a controller, reply with an error payload instead of throwing.
                if (adViewController != null) adViewController.dismiss(onPayload) else replyNoController(onPayload)
            }

            "adViewController.switchScene" -> {
                // Same no-controller fallback as dismiss above.
                if (adViewController != null) adViewController.switchScene(props, onPayload) else replyNoController(onPayload)
            }

            "adDialog.switchScene" -> adDialog.switchScene(props, onPayload)

            "localStorage.getItem" -> localStorage.getItem(props, onPayload)

            "localStorage.setItem" -> localStorage.setItem(props, onPayload)

            "deviceContextService.getDeviceContext" -> deviceContextService.getDeviceContext(onPayload)

            "application.openUrl" -> application.openUrl(props, onPayload)

            "webViewChannel.subscribe" -> webViewChannel.subscribe(
                onPayload = onPayload,
                evaluateJavaScript = evaluateJavaScript,
            )

            "webViewChannel.sendCommand" -> webViewChannel.sendCommand(props, onPayload)

            // StoreKit methods: each runs through bridgeCall, which always invokes
            // onPayload exactly once ({} on success, {"error":...} on a decode or
            // native failure).
            "storeKit.showProductPage" -> bridgeCall(onPayload) { storeKit.showProductPage(props.decodeParams<BidExtSkadn>()) }

            "storeKit.showOverlay" -> bridgeCall(onPayload) {
                // decodeParams runs inside the bridgeCall lambda. A decode failure is therefore
                // caught there and returned as an error payload instead of escaping callMethod.
                storeKit.showOverlay(
                    props.decodeParams<BidExtSkadn>(),
                )
            }

            "storeKit.dismissOverlay" -> bridgeCall(onPayload) { storeKit.dismissOverlay() }

            "storeKit.dismissProductPage" -> bridgeCall(onPayload) { storeKit.dismissProductPage() }

            "storeKit.trackImpression" -> bridgeCall(onPayload) { storeKit.trackImpression(props.decodeParams<BidExtSkadn>()) }

            // AdAttributionKit methods: the payload is read from the props' `parameters`
            // field, and each action runs on the main dispatcher through bridgeCall.
            // The bridge ack stays {} regardless of handleTap's result.
            "adAttributionKit.beginView" -> bridgeCall(onPayload) { adAttributionKit.beginView(props.decodeParams<BidExtAak>()) }

            "adAttributionKit.endView" -> bridgeCall(onPayload) { adAttributionKit.endView() }

            "adAttributionKit.handleTap" -> bridgeCall(onPayload) {
                adAttributionKit.handleTap(props.decodeParams<BidExtAak>())
            }

            else -> withContext(solriviaMain.immediate) {
                // Any name not listed above, including case or spelling variants, gets this error.
                // The strings in the branches must match the JS side exactly.
                onPayload(errorPayload("method '$method' is not found"))
            }
        }
    }

    /**
     * Reads `adId` from the bridge props (`{adId, parameters?}`); null when absent.
     */
    private fun adIdOf(props: JsonElement?): String? =
        props?.jsonObject?.get("adId")?.jsonPrimitive?.contentOrNull

    /**
     * Runs [action] on the main immediate dispatcher and then acks with `{}` on that same
     * dispatcher. Exceptions reply `{"error":...}`; cancellation propagates.
     */
    private suspend fun bridgeCall(onPayload: suspend (String) -> Unit, action: () -> Unit) {
        // The action and the {} ack run in one main-dispatcher block. The ack is sent only after
        // action returns without throwing.
        try {
            withContext(solriviaMain.immediate) {
                action()
                onPayload("{}")
            }
        } catch (e: CancellationException) {
            // This catch must stay above the generic Exception catch, because
            // CancellationException is itself an Exception. Without it, a cancelled call would be
            // swallowed and answered with an error payload.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(solriviaMain.immediate) {
                // An exception with no message still produces a non-empty error string.
                onPayload(errorPayload(e.message ?: "unknown error"))
            }
        }
    }

    /**
     * Decodes the bridge `parameters` object into [T]. The props shape is
     * `{"parameters": {...}}`; throws when it is missing or decodes to null.
     */
    private inline fun <reified T> JsonElement?.decodeParams(): T {
        // Null props gives a null json and reaches the throw below.
        val json = this?.jsonObject
        val params = json?.get("parameters")
        if (params != null) {
            // Decoding through the nullable serializer turns a JSON null "parameters" into a null
            // result instead of a serializer error. That null is then rejected by the check below.
            val decoded = defaultJson.decodeFromJsonElement<T?>(
                defaultJson.serializersModule.serializer(),
                params,
            )
            if (decoded != null) return decoded
        }
        // The missing, null and non-decodable cases all end here with one message. Inside
        // bridgeCall this becomes {"error":"params is empty or invalid"}.
        throw IllegalArgumentException("params is empty or invalid")
    }

    /**
     * Replies with an error payload on the main dispatcher when an `adViewController.*` call
     * arrives and no controller is available, so the bridge call never hangs.
     */
    private suspend fun replyNoController(onPayload: suspend (String) -> Unit) {
        // The message comes from NO_AD_VIEW_CONTROLLER, so dismiss and switchScene report the same
        // text.
        withContext(solriviaMain.immediate) {
            onPayload(errorPayload(NO_AD_VIEW_CONTROLLER))
        }
    }

    /**
     * Tears down the native state owned by this bridge: the live per-ad sessions of the
     * registry, then the modules injected into this instance.
     */
    fun close() {
        // Per-ad sessions are closed before this instance's own modules. Their failures are
        // dropped silently, while failures in the module steps below are printed.
        adSessionRegistry?.liveSessions()?.forEach { (_, set) ->
            // each must not abort the others / the module close below.
            runCatching { set.close() }
        }
        // Each close step is guarded so one throwing close cannot abort the remaining ones.
        listOf(
            setTimeout::close,
            fetch::close,
            deviceDataService::close,
            webViewChannel::close,
            { (appDataService as? ClosableModule)?.close() },
            { (adDialog as? ClosableModule)?.close() },
            { (localStorage as? ClosableModule)?.close() },
            { (deviceContextService as? ClosableModule)?.close() },
        ).forEach { step ->
            runCatching(step).onFailure { it.printStackTrace() }
        }
    }

    // Error text sent back to JS for adViewController calls when no controller is available.
    private companion object {
        const val NO_AD_VIEW_CONTROLLER = "adViewController is not available"
    }
}
