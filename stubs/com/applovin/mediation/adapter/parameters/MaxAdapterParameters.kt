// Stands in for the AppLovin MAX SDK (not served): what MAX hands an adapter with initialize and
// with each load or show.
package com.applovin.mediation.adapter.parameters

interface MaxAdapterInitializationParameters

interface MaxAdapterResponseParameters {
    /** The ad network's placement for this ad unit. */
    fun getThirdPartyAdPlacementId(): String?

    /** The user's GDPR consent; null when the app never set it. */
    fun hasUserConsent(): Boolean?

    /** The user's CCPA "do not sell" choice; null when the app never set it. */
    fun isDoNotSell(): Boolean?

    /** True when MAX runs in test mode. */
    fun isTesting(): Boolean
}
