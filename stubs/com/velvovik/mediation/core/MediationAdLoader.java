/*
 * Stand-in for the CAS mediation SDK's com.velvovik.mediation.core.MediationAdLoader (CAS is not
 * served): what an adapter hands back for a request. The host takes the banner's view, shows a
 * fullscreen ad, tells a bid's loader the auction's outcome and destroys the ad.
 */
package com.velvovik.mediation.core;

import android.app.Activity;
import android.view.View;

public interface MediationAdLoader {
    /** The banner's view; null for fullscreen formats. */
    default View getView() {
        return null;
    }

    default void showAd(Activity activity) {
    }

    /** The host's auction chose this loader's bid: the loader loads the ad it bid for. */
    default void onBidWin() {
    }

    /** Another network's bid won the host's auction. */
    default void onBidLoss(String winnerNetwork, double winnerPrice) {
    }

    default void destroy() {
    }
}
