/*
 * Decodes MRAID orientation properties; keys left out default to allowing orientation change and
 * forcing no orientation.
 */
package com.solrivia.mobile.ads.mraid

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** MRAID orientation properties, as the creative sets them with `mraid.setOrientationProperties`. */
@Serializable
data class OrientationProperties(
    val allowOrientationChange: Boolean? = true,
    val forceOrientation: Orientation = Orientation.NONE,
) {
    @Serializable
    enum class Orientation {
        /**
         * JSON carries the lower-case names, so "portrait" decodes to PORTRAIT.
         */
        @SerialName("none") NONE,
        @SerialName("portrait") PORTRAIT,
        @SerialName("landscape") LANDSCAPE,
    }
}
