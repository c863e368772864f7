package com.solrivia.mobile

import android.os.Build

actual val PLATFORM: String = BuildKonfig.PLATFORM

actual val SDK_VERSION: String = BuildKonfig.VERSION

/**
 * Holds the numeric API level; the release name is OS_VERSION_NAME.
 */
actual val OS_VERSION: String = Build.VERSION.SDK_INT.toString()

actual val OS_VERSION_NAME: String = Build.VERSION.RELEASE ?: ""
