// Stands in for the AppLovin MAX SDK (not served): the base class of MAX mediation adapters.
package com.applovin.mediation.adapters

import android.content.Context
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.sdk.AppLovinSdk

abstract class MediationAdapterBase(private val sdk: AppLovinSdk) : MaxAdapter {
    /** The host app's application context. */
    protected val applicationContext: Context
        get() = sdk.applicationContext
}
