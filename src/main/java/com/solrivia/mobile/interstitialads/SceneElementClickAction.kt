/*
 * Reads base's ad service only when invoked, so the tap reaches whichever service base returns at
 * that moment.
 */
package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.ads.AdService

/**
 * Forwards a dialog element tap to [AdService.onSceneElementClick].
 */
internal class SceneElementClickAction(
    private val base: InterstitialAdBase,
    private val sceneIndex: Int,
    private val elementIndex: Int,
) {
    suspend operator fun invoke() {
        // Both indices pass through unchecked.
        base.adService.onSceneElementClick(sceneIndex, elementIndex)
    }
}
