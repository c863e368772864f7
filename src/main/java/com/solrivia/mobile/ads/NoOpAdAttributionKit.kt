package com.solrivia.mobile.ads

import com.solrivia.mobile.ads.scene.BidExtAak
import com.solrivia.mobile.js.modules.AdAttributionKit

/** AdAttributionKit is an iOS feature: on Android every call does nothing and no tap is attributed. */
class NoOpAdAttributionKit : AdAttributionKit {
    override fun beginView(params: BidExtAak) {}
    override fun endView() {}
    override fun handleTap(params: BidExtAak): Boolean = false
}
