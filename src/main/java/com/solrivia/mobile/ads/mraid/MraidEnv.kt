package com.solrivia.mobile.ads.mraid

/** Values published to the creative as `window.MRAID_ENV`. */
data class MraidEnv(
    val appId: String,
    val ifa: String = "",
    val limitAdTracking: Boolean = false,
    val coppa: Boolean = false,
)
