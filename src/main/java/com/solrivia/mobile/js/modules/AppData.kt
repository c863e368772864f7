package com.solrivia.mobile.js.modules

import kotlinx.serialization.Serializable

/** What the bundle and the logs know about the host app and this SDK. */
@Serializable
data class AppData(
    val appKey: String? = null,
    val bundle: String? = null,
    val appName: String? = null,
    val appVersion: String? = null,
    val os: String? = null,
    val osVersion: String? = null,
    val sdkVersion: String? = null,
    val ifa: String? = null,
)
