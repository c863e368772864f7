/*
 * Opens a URL in a Chrome Custom Tab with its title shown and URL bar hiding; openUrl returns
 * false for a blank URL or when the launch throws.
 */
package com.solrivia.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens URLs in place using Chrome Custom Tabs.
 */
internal object AndroidEmbeddedURLOpener {
    private fun openInCustomTabs(context: Context, url: String) {
        val uri = Uri.parse(url)
        val customTabsIntent = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .setUrlBarHidingEnabled(true)
            .build()
        // Starting an activity from a non-Activity context needs NEW_TASK.
        if (context !is Activity) {
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        customTabsIntent.launchUrl(context, uri)
    }

    fun openUrl(context: Context, url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return runCatching<Unit> {
            openInCustomTabs(context, url)
        }.isSuccess
    }
}
