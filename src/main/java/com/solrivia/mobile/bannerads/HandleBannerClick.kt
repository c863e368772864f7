/*
 * Handles a banner scene click: a rejected click is logged as blocked and dropped, while an
 * accepted one is logged, passed to onClicked, then reported as scene and ad clicks.
 */
package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.blockedClickDetail
import com.solrivia.mobile.interstitialads.rethrowToHost

import java.util.concurrent.CancellationException

internal suspend fun handleBannerClick(
    view: BannerView,
    url: String,
    scene: WebViewScene,
    service: AdService?,
    ts: Long,
    sceneIndex: Int,
) {
    if (!view.clickManager.processClick(url, scene.clickBrowser)) {
        service?.sendLog(
            "ad-navigation-blocked", null, null,
            detail = blockedClickDetail(url),
            timestamp = ts
        )
        return
    }
    service?.sendLog("click", null, null, ts)
    runCatching { view.onClicked?.invoke() }
        .onFailure { e ->
            if (e is CancellationException) throw e
            view.flowLog("publisher-callback-threw", "onClicked: ${e.message}")
            rethrowToHost(e)
        }
    service?.onSceneClick(sceneIndex, url)
    service?.onAdClick()
}
