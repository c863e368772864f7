/*
 * Reads base's ad service only when invoked and hands it this scene's error.
 */
package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.ads.AdService

/**
 * Forwards a scene error to [AdService.onSceneError].
 */
internal class SceneErrorAction(
    private val base: InterstitialAdBase,
    private val sceneIndex: Int,
    private val error: String?,
) {
    suspend operator fun invoke() {
        // A null error passes through unchanged.
        base.adService.onSceneError(sceneIndex, error)
    }
}
