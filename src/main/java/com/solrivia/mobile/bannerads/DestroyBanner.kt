package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.AdService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Finishes [BannerView.destroy]: cancels [ownScope], waits for the already-launched children of
 * [reports], destroys the session of [service] and finally cancels [reports].
 *
 * [kotlinx.coroutines.cancel] does not wait for cancelled children. The join is bounded to two
 * seconds so destroy cannot wait indefinitely; session cleanup still runs if the timeout elapses.
 */
internal suspend fun destroyBanner(
    ownScope: CoroutineScope,
    service: AdService?,
    reports: CoroutineScope,
) {
    ownScope.cancel("BannerView destroyed")
    // A timeout returns null and is ignored, so the session is destroyed either way.
    withTimeoutOrNull(BannerView.REPORT_DRAIN_MS) { joinChildJobs(reports) }
    service?.destroySession()
    // Cancelled last, so reports joined above could finish before this.
    reports.cancel("BannerView destroyed")
}
