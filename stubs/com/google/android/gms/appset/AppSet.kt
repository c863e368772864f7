/*
 * Stand-in for play-services-appset: the served AAR needs androidx.core, which is not served, so
 * this answers as a device without Google Play services does: the App Set ID task fails.
 */
package com.google.android.gms.appset

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object AppSet {
    @JvmStatic
    fun getClient(context: Context): AppSetIdClient = AppSetIdClient()
}

class AppSetIdClient internal constructor() {
    /** Fails as the App Set API does when Google Play services is missing. */
    val appSetIdInfo: Task<AppSetIdInfo>
        get() = Tasks.forException(ApiException(Status(CommonStatusCodes.API_NOT_CONNECTED, "Google Play services is not available")))
}

class AppSetIdInfo(val id: String, val scope: Int)
