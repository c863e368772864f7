package com.solrivia.mobile.js

import com.solrivia.mobile.js.modules.AdAttributionKit
import com.solrivia.mobile.js.modules.AdDialogModule
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.js.modules.ClosableModule
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.StoreKit

/** One ad's JS surface: its per-ad UI and bridge-channel modules, closed together on [close].
 *  [adViewController] may be null. */
class AdModuleSet(
    val adDialog: AdDialogModule,
    val adViewController: AdViewController?,
    val webViewChannel: DefaultWebViewChannel,
    val storeKit: StoreKit,
    val adAttributionKit: AdAttributionKit,
) {
    /**
     * Closes the web view channel and, if it is closable, the ad dialog. Each step is isolated in its
     * own runCatching so one failing close neither aborts the rest nor propagates.
     */
    fun close() {
        // Channel closes before dialog. runCatching swallows every throwable, so close() never
        // throws. Nothing records a prior close, so a repeat call attempts both closes again.
        listOf(
            { webViewChannel.close() },
            { (adDialog as? ClosableModule)?.close() },
        ).forEach { runCatching(it) }
    }
}
