package com.solrivia.mobile

import android.os.Build

/** Decides the test-mode flag sent with a load. */
internal interface TestModeHelper {
    fun isTestMode(requested: Boolean?): Boolean?
}

/** A publisher's explicit choice wins; otherwise an emulator runs in test mode. */
internal class AndroidTestModeHelper : TestModeHelper {
    override fun isTestMode(requested: Boolean?): Boolean? =
        requested ?: if (isEmulator()) true else null

    private fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") || Build.PRODUCT.contains("sdk_gphone")
}
