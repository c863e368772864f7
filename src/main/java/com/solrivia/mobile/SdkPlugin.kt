/*
 * Enumerates integration sources, each yielding a lowercase plugin name, a development platform
 * and a mediation source label.
 */
package com.solrivia.mobile

enum class SdkPlugin(val pluginName: String) {
    SDK("sdk"),
    ANDROID("android"),
    IOS("ios"),
    APPLOVIN("applovin"),
    IRONSOURCE("ironsource"),
    ADMOB("admob"),
    GAM("gam");

    val developmentPlatform: String
        get() = when (this) {
            // Mediation adapters all report the android platform, while SDK, ANDROID and IOS keep
            // their own names.
            ADMOB, GAM, APPLOVIN, IRONSOURCE -> ANDROID.pluginName
            else -> pluginName
        }


    /**
     * SDK, ANDROID and IOS have no mediation label, so each falls back to "sdk".
     */
    val mediationSource: String
        get() = when (this) {
            ADMOB -> "googleadmob"
            GAM -> "googleadmanager"
            APPLOVIN -> "applovinmax"
            IRONSOURCE -> "unitylevelplay"
            else -> SDK.pluginName
        }
}
