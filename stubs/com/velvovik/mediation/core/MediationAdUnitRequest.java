/*
 * Stand-in for the CAS mediation SDK's com.velvovik.mediation.core.MediationAdUnitRequest (CAS is
 * not served): the host's request for one ad of an ad unit. The adapter's loader reports to it.
 */
package com.velvovik.mediation.core;

import android.content.Context;
import com.cleversolutions.ads.AdError;
import com.cleversolutions.ads.TargetingOptions;
import com.velvovik.sdk.AdFormat;

public interface MediationAdUnitRequest {
    Context getContext();

    AdFormat getFormat();

    /** The network's ad unit (placement) id. */
    String getUnitId();

    /** The lowest price the host takes for this request; 0 means none. */
    double getFloor();

    boolean isTestRequest();

    TargetingOptions getTargeting();

    /** The winning bid's payload from the host's server-side auction; null for a regular load. */
    String getBidResponse();

    /** This request as a banner request, for its size. */
    MediationBannerAdRequest forBannerAd();

    /** The ad is loaded and ready. */
    void onSuccess();

    void onFailure(AdError error);

    void onAdClicked();

    void onAdShown();

    void onAdClosed();

    void onAdRewarded();
}
