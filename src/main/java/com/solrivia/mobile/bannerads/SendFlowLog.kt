/*
 * Logs a flow event with the service; a null service skips it.
 */
package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.AdService

internal suspend fun sendFlowLog(service: AdService?, event: String, ts: Long, detail: String?) {
    service?.sendLog(event, null, null, ts, detail)
}
