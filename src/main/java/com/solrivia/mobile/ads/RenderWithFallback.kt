package com.solrivia.mobile.ads

import com.solrivia.mobile.ads.scene.Scene

/**
 * Renders [scenes] with [render]; when that fails and a [fallbackScene] exists, logs the failure
 * and renders the fallback scene alone. Returns the last render's result.
 */
internal suspend fun <R> AdService.renderWithFallback(
    scenes: List<Scene>?,
    fallbackScene: Scene?,
    isSuccess: (R) -> Boolean,
    errorOf: (R) -> String?,
    render: suspend (List<Scene>?) -> R,
): R {
    val first = render(scenes)
    if (isSuccess(first) || fallbackScene == null) return first
    sendLog("render-fallback", null, errorOf(first))
    return render(listOf(fallbackScene))
}
