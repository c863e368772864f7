package com.solrivia.mobile.bannerads

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.solrivia.mobile.ads.BaseMraidJsInterface

/** MRAID bridge of a banner creative, which MRAID calls an inline placement. */
internal class BannerMraidJsInterface(webView: WebView) : BaseMraidJsInterface(webView) {
    @JavascriptInterface
    override fun getPlacementType(): String = "inline"
}
