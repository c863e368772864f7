package com.dalmeria.sdk;

import com.dalmeria.sdk.ad.BaseAd;

/** Receives the end of a load, on the main thread. */
public interface AdLoadCallback {
    void onAdLoaded(BaseAd ad);

    void onAdLoadError(AdError error);
}
