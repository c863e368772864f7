/*
 * Builds a rewarded ad on top of the interstitial base class. The public constructor creates the
 * default device-data service, web-view channel and view controller. The private constructor
 * passes those same instances both to the base class and to a session whose module set carries
 * them. The session keeps a factory that creates an engine for each ad from that module set. Close
 * handling is merged: setting either onRewarded or onClosed puts one wrapper callback into the
 * base class, and that wrapper runs onRewarded before the caller's close callback.
 */
package com.solrivia.mobile.rewardedads

import android.content.Context
import com.solrivia.mobile.AndroidClickManager
import com.solrivia.mobile.AndroidTestModeHelper
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.DeviceDataService
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.interstitialads.AndroidAdDialog
import com.solrivia.mobile.interstitialads.InterstitialAdBase
import com.solrivia.mobile.js.AdModuleSet
import com.solrivia.mobile.js.AdSessionHandle
import com.solrivia.mobile.js.PerAdEngineFactory
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel

/**
 * Public entry point for Solrivia rewarded video ads.
 */
public class RewardedAd : InterstitialAdBase {

    /**
     * Every collaborator is built from the application context, so the ad does not hold on to the
     * caller's context.
     */
    public constructor(context: Context) : this(
        context = context,
        deviceDataService = AndroidDeviceDataService(
            context.applicationContext,
            InitParamsHolder.sdkPlugin
        ),
        webViewChannel = DefaultWebViewChannel(),
        adViewController = AdViewController(),
    )

    /**
     * The same webViewChannel and adViewController objects go into the base class and into
     * buildSession. This way the base-class dialog and the session module set work over one
     * channel and one controller.
     */
    private constructor(
        context: Context,
        deviceDataService: DeviceDataService,
        webViewChannel: DefaultWebViewChannel,
        adViewController: AdViewController,
    ) : super(
        adDialog = AndroidAdDialog(context.applicationContext, webViewChannel),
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
    )

    /**
     * Invoked when the ad is closed, before [onClosed].
     */
    public var onRewarded: (() -> Unit)? = null
        set(value) {
            // Once the value is stored, the wrapper is put into the base class again. Because of
            // this, onRewarded fires on close even if onClosed was never set.
            field = value
            super.onClosed = rewardedClosedCallback
        }

    /**
     * Holds the caller's close callback. The base class only ever sees rewardedClosedCallback.
     */
    private var closedCallback: (() -> Unit)? = null

    /**
     * Always true for this class. The base class can read it to tell rewarded ads apart from plain
     * interstitials.
     */
    override val isRewarded: Boolean
        get() = true

    /**
     * After any set, the getter returns the wrapper from the base class, not the value that was
     * assigned.
     */
    override var onClosed: (() -> Unit)?
        get() = super.onClosed
        set(value) {
            closedCallback = value
            super.onClosed = rewardedClosedCallback
        }

    /** Close callback handed to the base class: runs onRewarded, then the caller's onClosed. */
    private val rewardedClosedCallback: () -> Unit = {
        onRewarded?.invoke()
        closedCallback?.invoke()
    }

    /**
     * Runs during the super call, before any instance state exists, so it can only use its
     * parameters.
     */
    private companion object {
        fun buildSession(
            app: Context,
            deviceDataService: DeviceDataService,
            webViewChannel: DefaultWebViewChannel,
            adViewController: AdViewController,
        ): AdSessionHandle {
            // A separate AndroidAdDialog is wrapped here on the shared channel. The storekit and
            // attribution modules are no-op implementations.
            val moduleSet = AdModuleSet(
                adDialog = DefaultAdDialog(AndroidAdDialog(app, webViewChannel)),
                adViewController = adViewController,
                webViewChannel = webViewChannel,
                storeKit = NoOpStoreKit(),
                adAttributionKit = NoOpAdAttributionKit(),
            )
            // The handle gets a factory instead of a built engine; it passes the module set in as
            // modules.
            return AdSessionHandle(modules = moduleSet) { modules ->
                PerAdEngineFactory.create(app, modules, deviceDataService)
            }
        }
    }
}
