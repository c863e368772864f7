// Stands in for the AppLovin MAX SDK (not served): the listeners through which an adapter reports
// each format's load and display to MAX.
package com.applovin.mediation.adapter.listeners

import android.os.Bundle
import android.view.View
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdapterError

interface MaxAdViewAdapterListener {
    fun onAdViewAdLoaded(adView: View, extraInfo: Bundle?)
    fun onAdViewAdLoadFailed(error: MaxAdapterError)
    fun onAdViewAdDisplayed()
    fun onAdViewAdDisplayFailed(error: MaxAdapterError)
    fun onAdViewAdClicked()
    /**
     * MAX's own listener also declares onAdViewAdExpanded and onAdViewAdCollapsed, which this stub
     * leaves out.
     */
    fun onAdViewAdHidden()
}

interface MaxInterstitialAdapterListener {
    fun onInterstitialAdLoaded(extraInfo: Bundle?)
    fun onInterstitialAdLoadFailed(error: MaxAdapterError)
    fun onInterstitialAdDisplayed()
    fun onInterstitialAdDisplayFailed(error: MaxAdapterError)
    fun onInterstitialAdClicked()
    fun onInterstitialAdHidden()
}

interface MaxRewardedAdapterListener {
    fun onRewardedAdLoaded(extraInfo: Bundle?)
    fun onRewardedAdLoadFailed(error: MaxAdapterError)
    fun onRewardedAdDisplayed()
    fun onRewardedAdDisplayFailed(error: MaxAdapterError)
    fun onRewardedAdClicked()
    fun onRewardedAdHidden()
    fun onUserRewarded(reward: MaxReward)
}
