// Stands in for the AppLovin MAX SDK (not served): the adapter interfaces MAX calls and the error
// an adapter reports to MAX.
package com.applovin.mediation.adapter

import android.app.Activity
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters

interface MaxAdapter {
    enum class InitializationStatus { INITIALIZED_SUCCESS, INITIALIZED_FAILURE, INITIALIZED_UNKNOWN }

    fun interface OnCompletionListener {
        fun onCompletion(status: InitializationStatus, errorMessage: String?)
    }

    fun getAdapterVersion(): String
    fun getSdkVersion(): String
    fun initialize(parameters: MaxAdapterInitializationParameters, activity: Activity?, onCompletionListener: OnCompletionListener)
    fun onDestroy()
}

interface MaxAdViewAdapter : MaxAdapter {
    fun loadAdViewAd(parameters: MaxAdapterResponseParameters, maxAdFormat: MaxAdFormat, activity: Activity?, listener: MaxAdViewAdapterListener)
}

interface MaxInterstitialAdapter : MaxAdapter {
    fun loadInterstitialAd(parameters: MaxAdapterResponseParameters, activity: Activity?, listener: MaxInterstitialAdapterListener)
    fun showInterstitialAd(parameters: MaxAdapterResponseParameters, activity: Activity?, listener: MaxInterstitialAdapterListener)
}

interface MaxRewardedAdapter : MaxAdapter {
    fun loadRewardedAd(parameters: MaxAdapterResponseParameters, activity: Activity?, listener: MaxRewardedAdapterListener)
    fun showRewardedAd(parameters: MaxAdapterResponseParameters, activity: Activity?, listener: MaxRewardedAdapterListener)
}

/** MAX's error [errorCode], with the mediated network's own code and message beside it. */
class MaxAdapterError private constructor(
    val errorCode: Int,
    val errorMessage: String,
    val mediatedNetworkErrorCode: Int,
    val mediatedNetworkErrorMessage: String,
) {
    /**
     * Errors in this stub come only from its four constants or from this constructor, because the
     * four-value constructor is private here; MAX's own class lets an adapter pass the code, the
     * message and the network's code and message directly.
     */
    constructor(error: MaxAdapterError, mediatedNetworkErrorCode: Int, mediatedNetworkErrorMessage: String) :
        this(error.errorCode, error.errorMessage, mediatedNetworkErrorCode, mediatedNetworkErrorMessage)

    override fun toString(): String =
        "MaxAdapterError($errorCode $errorMessage; network $mediatedNetworkErrorCode $mediatedNetworkErrorMessage)"

    companion object {
        @JvmField val NO_FILL = MaxAdapterError(204, "No Fill", 0, "")
        @JvmField val AD_NOT_READY = MaxAdapterError(-1, "Ad Not Ready", 0, "")
        @JvmField val INVALID_LOAD_STATE = MaxAdapterError(-2, "Invalid Load State", 0, "")
        @JvmField val AD_DISPLAY_FAILED = MaxAdapterError(-3, "Ad Display Failed", 0, "")
    }
}
