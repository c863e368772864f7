package com.solrivia.mobile.ads

import com.solrivia.mobile.ads.scene.BidExtSkadn
import com.solrivia.mobile.js.modules.StoreKit

/** StoreKit is an iOS feature: on Android every call does nothing. */
class NoOpStoreKit : StoreKit {
    override fun showProductPage(params: BidExtSkadn) {}
    override fun showOverlay(params: BidExtSkadn) {}
    override fun dismissOverlay() {}
    override fun dismissProductPage() {}
    override fun trackImpression(params: BidExtSkadn) {}
}
