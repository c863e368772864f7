package com.solrivia.mobile.ads

import kotlinx.serialization.Serializable

/** Requested ad size in dp; sent with the load request. */
@Serializable
data class AdSize(
    val width: Int,
    val height: Int,
) {
    companion object {
        @JvmField val BANNER_320x50 = AdSize(320, 50)
        @JvmField val BANNER_728x90 = AdSize(728, 90)
        @JvmField val BANNER_300x250 = AdSize(300, 250)
    }
}
