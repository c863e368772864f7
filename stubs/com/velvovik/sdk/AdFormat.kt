// Stand-in for the CAS mediation SDK's com.velvovik.sdk.AdFormat (CAS is not served): the ad
// formats a host request names, with their raw values.
package com.velvovik.sdk

enum class AdFormat(val value: Int) {
    BANNER(0),
    INTERSTITIAL(1),
    REWARDED(2),
    NATIVE(3);

    /** Whether the format is shown in a view the app places (banners). */
    fun isAdView(): Boolean = this == BANNER
}
