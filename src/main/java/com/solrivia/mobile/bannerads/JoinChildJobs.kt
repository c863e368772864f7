package com.solrivia.mobile.bannerads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

/** Joins the child jobs of [reports] that exist when this is called, one after another. */
internal suspend fun joinChildJobs(reports: CoroutineScope) {
    // toList takes a snapshot, so jobs launched during the joins are not awaited.
    reports.coroutineContext.job.children.toList().forEach { it.join() }
}
