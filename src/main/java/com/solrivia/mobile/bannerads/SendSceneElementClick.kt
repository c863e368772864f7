/*
 * Reports a scene element's button click; skipped when there is no service.
 */
package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.AdService

internal suspend fun sendSceneElementClick(
    service: AdService?,
    sceneIndex: Int,
    button: Int,
) {
    service?.onSceneElementClick(sceneIndex, button)
}
