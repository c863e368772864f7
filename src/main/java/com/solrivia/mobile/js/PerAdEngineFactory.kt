/*
 * Builds a complete engine that belongs to a single ad. The modules tied to that ad come from the
 * given AdModuleSet. Fetch, app data, storage, device context, application, logging and the bundle
 * source are created fresh on the application context. Everything is then passed to
 * createJavaScriptEngine.
 */
package com.solrivia.mobile.js

import android.content.Context
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.ads.DeviceDataService
import com.solrivia.mobile.ads.FetchLogTransport
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.logger.FetchLogService

/**
 * Builds an ad's own engine when it cannot join the shared one: the ad's [AdModuleSet] plus fresh
 * app-wide modules, bundle source and log service, wired as SolriviaMobile wires the shared engine.
 */
internal object PerAdEngineFactory {
    fun create(context: Context, modules: AdModuleSet, deviceDataService: DeviceDataService): JavaScriptEngine {
        // The application context is used so that no module holds on to the caller's context.
        val app = context.applicationContext
        val appData = AndroidAppDataService(app, InitParamsHolder)
        val fetch = Fetch()
        // Logs go through a transport built on this engine's own Fetch instance, not one shared
        // with other engines.
        val logService = FetchLogService(FetchLogTransport(fetch))
        // The provider reads app data again on each call, so an app key or ifa set after this
        // point still reaches the logs.
        val logContextProvider = logContextFromAppData(appData)
        // Only adDialog, adViewController, webViewChannel, storeKit and adAttributionKit come from
        // modules; every other module is created here.
        val javaScriptModules = JavaScriptModules(
            fetch = fetch,
            appDataService = appData,
            deviceDataService = DeviceDataServiceModule(deviceDataService),
            adDialog = modules.adDialog,
            localStorage = AndroidLocalStorage(app),
            deviceContextService = AndroidDeviceContextService(app),
            adViewController = modules.adViewController,
            application = AndroidApplication(app),
            webViewChannel = modules.webViewChannel,
            storeKit = modules.storeKit,
            adAttributionKit = modules.adAttributionKit,
            logService = logService,
            logContextProvider = logContextProvider,
        )
        // Bundles are cached in the solrivia-bundle folder under the app's cache directory.
        val bundleSource = JSBundleSource(app.cacheDir.absolutePath, appData, logService)
        return createJavaScriptEngine(app, javaScriptModules, bundleSource, logService, logContextProvider)
    }
}
