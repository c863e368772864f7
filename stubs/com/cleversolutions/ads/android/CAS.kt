// Stand-in for the CAS mediation SDK's com.cleversolutions.ads.android.CAS (CAS is not served):
// the app-wide targeting options the host's requests carry.
package com.cleversolutions.ads.android

import com.cleversolutions.ads.TargetingOptions

object CAS {
    val targetingOptions = TargetingOptions()

    /** The version of this CAS stand-in. */
    fun getSDKVersion(): String = "4.0.0"
}
