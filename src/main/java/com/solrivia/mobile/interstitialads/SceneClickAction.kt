package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.ads.AdService

import java.util.concurrent.CancellationException

/**
 * Runs a scene tap: [InterstitialAdBase.onClicked], then [AdService.onSceneClick], then
 * [AdService.onAdClick]. A throw from the publisher callback is logged and handed to
 * `rethrowToHost`.
 */
internal class SceneClickAction(
    private val base: InterstitialAdBase,
    private val sceneIndex: Int,
    private val url: String,
) {
    suspend operator fun invoke() {
        try {
            // A null onClicked skips the callback, but the service reports below still run.
            base.onClicked?.invoke()
        } catch (e: CancellationException) {
            // Cancellation is rethrown unlogged, so a cancelled scope is not reported as a
            // publisher failure.
            throw e
        } catch (e: Throwable) {
            base.flowLog("publisher-callback-threw", "onClicked: ${e.message}")
            // Record the callback failure before handing it back to the host.
            rethrowToHost(e)
        }
        // Scene click is reported before the ad-level click.
        base.adService.onSceneClick(sceneIndex, url)
        base.adService.onAdClick()
    }
}
