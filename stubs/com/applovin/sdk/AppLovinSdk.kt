// Stands in for the AppLovin MAX SDK (not served): the SDK handle MAX gives each adapter, and the
// size type of its formats.
package com.applovin.sdk

import android.content.Context

/** The host's SDK instance; adapters reach the app's context through it. */
class AppLovinSdk(context: Context) {
    val applicationContext: Context = context.applicationContext
}

object AppLovinSdkUtils {
    /** A size in dp. */
    class Size(val width: Int, val height: Int)
}
