package com.solrivia.mobile.bannerads

/** Error handler of the split render; the error is ignored. */
internal suspend fun onSplitRenderError(
    e: Throwable,
) {
}
