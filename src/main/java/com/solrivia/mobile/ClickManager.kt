package com.solrivia.mobile

import android.content.Context
import com.solrivia.mobile.ads.scene.BidExtAak
import com.solrivia.mobile.ads.scene.BidExtClickBrowser
import com.solrivia.mobile.ads.scene.BidExtSkadn
import com.solrivia.mobile.ktx.openExternalLink

/** Opens a creative's click-through link; false means the navigation was blocked. */
internal interface ClickManager {
    fun processClick(
        url: String,
        clickBrowser: BidExtClickBrowser?,
        aak: BidExtAak? = null,
        skadn: BidExtSkadn? = null,
    ): Boolean
}

/**
 * Refuses blocked schemes, then opens the link in the embedded browser when the bid asks for it,
 * else externally. [aak] and [skadn] are iOS attribution data and have no Android effect.
 */
internal class AndroidClickManager(private val context: Context) : ClickManager {
    override fun processClick(
        url: String,
        clickBrowser: BidExtClickBrowser?,
        aak: BidExtAak?,
        skadn: BidExtSkadn?,
    ): Boolean {
        if (!isExternalLinkSchemeAllowed(url)) return false
        val target = ForegroundActivityTracker.current() ?: context
        if (clickBrowser == BidExtClickBrowser.EMBEDDED && AndroidEmbeddedURLOpener.openUrl(target, url)) return true
        target.openExternalLink(url)
        return true
    }
}
