package com.solrivia.mobile.js

/**
 * Bridge protocol negotiation values shared between the native engine and the bundle.
 *
 * `negotiated = min(native.supported, bundle.supported)`.
 */
internal object BridgeVersion {
    /** Legacy `javaScriptEngineBridge.callResult` polling transport. */
    const val V1_POLLING = 1

    /** `MessagePort` transport. */
    const val V2_MESSAGE_PORT = 2

    /** Highest version supported by this build of the native engine. */
    const val NATIVE_MAX = V2_MESSAGE_PORT

    /**
     * Bundle-advertised capability derived from [status]'s bridge info. A missing
     * status or bridge max reports [V1_POLLING]; the result is capped at [NATIVE_MAX].
     */
    fun bundleCapability(status: JavaScriptEngine.Status?): Int {
        // Never above NATIVE_MAX: a bundle reporting 3 gives 2, and a missing status gives 1.
        val reported = status?.bridge?.max ?: V1_POLLING
        return minOf(NATIVE_MAX, reported)
    }

    /**
     * min(nativeMax, bundleMax), where a missing bundle max counts as [V1_POLLING].
     */
    @JvmOverloads
    fun negotiate(status: JavaScriptEngine.Status?, nativeMax: Int = NATIVE_MAX): Int {
        // nativeMax can be lowered: nativeMax 1 with bundle 2 gives 1. There is no lower bound, so
        // a reported 0 yields 0.
        val bundleMax = status?.bridge?.max ?: V1_POLLING
        return minOf(nativeMax, bundleMax)
    }
}
