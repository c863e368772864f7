package com.solrivia.mobile.interstitialads

import android.os.Handler
import android.os.Looper

/**
 * Hands a failure thrown by a publisher callback back to the host app: it is thrown again on the
 * main thread, where the app's own crash handling sees it, while the SDK's flow goes on.
 */
internal fun rethrowToHost(e: Throwable) {
    Handler(Looper.getMainLooper()).post { throw e }
}
