package com.solrivia.mobile.ads.scene

import kotlinx.serialization.Serializable

/** The bid's `clickbrowser`: where a click opens (OpenRTB: 0 embedded, 1 native browser). */
enum class BidExtClickBrowser(val value: Int) {
    EMBEDDED(0),
    NATIVE(1);

    companion object {
        fun fromValue(value: Int): BidExtClickBrowser? = entries.firstOrNull { it.value == value }
    }
}

/** The bid's SKAdNetwork extension (iOS StoreKit attribution). */
@Serializable
data class BidExtSkadn(
    val version: String? = null,
    val network: String? = null,
    val campaign: String? = null,
    val itunesitem: String? = null,
    val nonce: String? = null,
    val sourceapp: String? = null,
    val timestamp: String? = null,
    val signature: String? = null,
)

/** The bid's AdAttributionKit extension (iOS): the signed impression. */
@Serializable
data class BidExtAak(
    val jws: String? = null,
)
