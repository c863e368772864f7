package com.solrivia.mobile.ktx

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

/**
 * Opens [url] with the app the system picks for it. Returns false when the url is blank or no app
 * takes it.
 */
fun Context.openExternalLink(url: String?): Boolean {
    if (url.isNullOrBlank()) return false
    return runCatching {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // A non-Activity context can only start an activity with FLAG_ACTIVITY_NEW_TASK.
        if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }.onFailure { Log.e("openExternalLink", "Failed to open $url: ${it.message}") }.isSuccess
}
