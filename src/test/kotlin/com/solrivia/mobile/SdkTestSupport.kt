package com.solrivia.mobile

import android.os.Looper
import com.solrivia.mobile.js.modules.SharedHttpClients
import com.solrivia.mobile.js.modules.TestHttpEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf
import standin.StandInNetwork

/** Points the SDK at a fresh stand-in network and clears what an earlier test left. */
fun freshNetwork(): StandInNetwork {
    SolriviaMobile.onDestroy()
    InitParamsHolder.params = null
    // The tracker is static: forget an activity an earlier test left resumed.
    ForegroundActivityTracker.current()?.let(ForegroundActivityTracker::onActivityPaused)
    val network = StandInNetwork()
    TestHttpEngine.engineFactory = { network.engine() }
    SharedHttpClients.resetForTest()
    return network
}

/** Runs [block] off the main thread while the test thread (Robolectric's main looper) keeps idling. */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> runOnSdk(timeoutMs: Long = 30_000, block: suspend () -> T): T {
    val deferred = CoroutineScope(Dispatchers.IO).async { block() }
    waitUntil(timeoutMs) { deferred.isCompleted }
    return deferred.getCompleted()
}

/** Idles the main looper until [condition] holds. */
fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}
