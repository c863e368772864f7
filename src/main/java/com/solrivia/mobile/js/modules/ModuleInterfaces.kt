package com.solrivia.mobile.js.modules

import com.solrivia.mobile.ads.scene.BidExtAak
import com.solrivia.mobile.ads.scene.BidExtSkadn
import kotlinx.serialization.json.JsonElement

/** `inAppMemoryCache.*`: props `{key, value?}`; getItem answers `{"value":...}`. */
interface InAppMemoryCache {
    fun getItem(props: JsonElement?, onPayload: suspend (payload: String) -> Unit)
    fun setItem(props: JsonElement?, onPayload: suspend (payload: String) -> Unit)
}

/** `localStorage.*`: persistent key/value store; props `{key, value?}`; getItem answers `{"value":...}`. */
interface LocalStorage {
    fun getItem(props: JsonElement?, onPayload: suspend (String) -> Unit)
    fun setItem(props: JsonElement?, onPayload: suspend (String) -> Unit)
}

/** `deviceContextService.getDeviceContext`: answers `{"deviceContext":{...}}`. */
interface DeviceContextService {
    fun getDeviceContext(onPayload: suspend (payload: String) -> Unit)
}

/** `appDataService.getAppData`: answers the [AppData] JSON. */
interface AppDataService {
    /** The app data as it stands now (also used for log contexts and bundle requests). */
    fun appData(): AppData

    suspend fun getAppData(onPayload: suspend (String) -> Unit)
}

/** `application.openUrl`: props `{url}`; answers `{}` or `{"error":...}`. */
interface Application {
    suspend fun openUrl(props: JsonElement?, onPayload: suspend (String) -> Unit)
}

/** `adDialog.*`: the full-screen dialog driven from JS. */
interface AdDialogModule {
    fun load(props: JsonElement?, onPayload: suspend (String) -> Unit, evaluateJavaScript: suspend (String) -> Unit)
    fun show(props: JsonElement?, onPayload: suspend (String) -> Unit, evaluateJavaScript: suspend (String) -> Unit)
    fun dismiss(onPayload: suspend (String) -> Unit)
    fun switchScene(props: JsonElement?, onPayload: suspend (String) -> Unit)
}

/** `storeKit.*`: App Store product pages and SKAdNetwork (an iOS feature; Android has a no-op). */
interface StoreKit {
    fun showProductPage(params: BidExtSkadn)
    fun showOverlay(params: BidExtSkadn)
    fun dismissOverlay()
    fun dismissProductPage()
    fun trackImpression(params: BidExtSkadn)
}

/** `adAttributionKit.*`: Apple's AdAttributionKit (an iOS feature; Android has a no-op). */
interface AdAttributionKit {
    fun beginView(params: BidExtAak)
    fun endView()

    /** True when the tap was attributed. */
    fun handleTap(params: BidExtAak): Boolean
}
