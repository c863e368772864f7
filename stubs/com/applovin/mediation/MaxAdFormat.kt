// Stands in for the AppLovin MAX SDK (not served): the ad-view formats MAX loads through an
// adapter, and the reward an adapter reports.
package com.applovin.mediation

import com.applovin.sdk.AppLovinSdkUtils

class MaxAdFormat private constructor(val label: String, val size: AppLovinSdkUtils.Size) {
    override fun toString(): String = label

    companion object {
        @JvmField val BANNER = MaxAdFormat("BANNER", AppLovinSdkUtils.Size(320, 50))
        @JvmField val LEADER = MaxAdFormat("LEADER", AppLovinSdkUtils.Size(728, 90))
        @JvmField val MREC = MaxAdFormat("MREC", AppLovinSdkUtils.Size(300, 250))
    }
}

interface MaxReward {
    fun getAmount(): Int
    fun getLabel(): String
}
