package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.AdView

/**
 * Destroys each scene view, ignoring failures of single views.
 */
internal suspend fun destroySceneViews(sceneViews: List<AdView>) {
    // One failing view does not stop the remaining views from being destroyed.
    sceneViews.forEach { sceneView ->
        runCatching { sceneView.destroy() }
    }
}
