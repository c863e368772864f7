package com.solrivia.mobile.interstitialads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

/** Waits for the report coroutines launched on [SessionTeardown]'s `reports` scope to finish or fail. */
internal class ChildJobJoiner(private val reports: CoroutineScope) {
    suspend operator fun invoke() {
        // Snapshot the children first. join waits for each child without rethrowing its failure.
        for (child in reports.coroutineContext.job.children.toList()) {
            child.join()
        }
    }
}
