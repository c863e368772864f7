/*
 * Exposes build-config platform and version strings plus the device's Android API level and
 * release.
 */
package com.solrivia.mobile

import android.os.Build

val PLATFORM: String = BuildKonfig.PLATFORM

val SDK_VERSION: String = BuildKonfig.VERSION

val OS_VERSION: String = Build.VERSION.SDK_INT.toString()

val OS_VERSION_NAME: String = Build.VERSION.RELEASE ?: ""
