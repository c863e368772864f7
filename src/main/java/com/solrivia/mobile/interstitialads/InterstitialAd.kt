/*
 * Public interstitial ad entry point that wires Android implementations into InterstitialAdBase.
 * The secondary constructor creates a default device data service, web view channel and view
 * controller, and the private constructor passes the same instances both to the base class and to
 * buildSession. buildSession wraps a second AndroidAdDialog in DefaultAdDialog inside an
 * AdModuleSet with no-op store and attribution kits. The Android services here receive the
 * application context rather than the caller's context.
 */
package com.solrivia.mobile.interstitialads

import android.content.Context
import com.solrivia.mobile.AndroidClickManager
import com.solrivia.mobile.AndroidTestModeHelper
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.DeviceDataService
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.js.AdModuleSet
import com.solrivia.mobile.js.AdSessionHandle
import com.solrivia.mobile.js.PerAdEngineFactory
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel

/**
 * Private so that the channel and controller are created once and shared between the base class
 * and the session.
 */
class InterstitialAd private constructor(
    context: Context,
    deviceDataService: DeviceDataService,
    webViewChannel: DefaultWebViewChannel,
    adViewController: AdViewController,
) : InterstitialAdBase(
    adDialog = AndroidAdDialog(context = context.applicationContext, webViewChannel = webViewChannel),
    adViewController = adViewController,
    deviceDataService = deviceDataService,
    session = buildSession(
        app = context.applicationContext,
        deviceDataService = deviceDataService,
        webViewChannel = webViewChannel,
        adViewController = adViewController,
    ),
    testModeHelper = AndroidTestModeHelper(),
    clickManager = AndroidClickManager(context.applicationContext),
) {
    constructor(context: Context) : this(
        context = context,
        deviceDataService = AndroidDeviceDataService(context.applicationContext, InitParamsHolder.sdkPlugin),
        webViewChannel = DefaultWebViewChannel(),
        adViewController = AdViewController(),
    )

    /**
     * buildSession lives in the companion because superclass constructor arguments are evaluated
     * before the instance exists and cannot call its members.
     */
    private companion object {
        fun buildSession(
            app: Context,
            deviceDataService: DeviceDataService,
            webViewChannel: DefaultWebViewChannel,
            adViewController: AdViewController,
        ): AdSessionHandle {
            // This dialog is separate from the one given to the base class as adDialog; the two
            // share only webViewChannel.
            val dialog = AndroidAdDialog(context = app, webViewChannel = webViewChannel)
            val modules = AdModuleSet(
                adDialog = DefaultAdDialog(dialog),
                adViewController = adViewController,
                webViewChannel = webViewChannel,
                storeKit = NoOpStoreKit(),
                adAttributionKit = NoOpAdAttributionKit(),
            )
            // The handle receives the module set and a lambda that creates an engine from whatever
            // module set it is passed, using the application context and the same device data
            // service.
            return AdSessionHandle(modules) { moduleSet ->
                PerAdEngineFactory.create(
                    context = app,
                    modules = moduleSet,
                    deviceDataService = deviceDataService,
                )
            }
        }
    }
}
