// Stand-in for androidx.browser.customtabs.CustomTabsIntent (androidx browser, not served): opens
// the URL with an ACTION_VIEW intent.
package androidx.browser.customtabs

import android.content.Context
import android.content.Intent
import android.net.Uri

class CustomTabsIntent private constructor(val intent: Intent) {
  fun launchUrl(context: Context, url: Uri) {
    intent.data = url
    context.startActivity(intent)
  }

  class Builder {
    // Title and URL bar hiding are toolbar hints of a Custom Tabs browser; a plain ACTION_VIEW
    // has no toolbar to apply them to.
    fun setShowTitle(showTitle: Boolean): Builder = this

    fun setUrlBarHidingEnabled(enabled: Boolean): Builder = this

    fun build(): CustomTabsIntent = CustomTabsIntent(Intent(Intent.ACTION_VIEW))
  }
}
