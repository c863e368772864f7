/*
 * Stand-in for the CAS mediation SDK's com.velvovik.mediation.core.MediationRtbAdapter (CAS is not
 * served): the base of a network's adapter. The host creates the adapter, initializes it through a
 * MediationInitAdRequest made for it, and asks it for bids and ads; what the adapter does not
 * support the base refuses on the request.
 */
package com.velvovik.mediation.core;

import com.cleversolutions.ads.AdError;
import com.velvovik.mediation.MediationUserPrivacy;

public abstract class MediationRtbAdapter {
    MediationInitAdRequest initRequest;

    public abstract String getSDKVersion();

    public abstract String getAdapterVersion();

    public abstract String getMinSDKVersion();

    /** The formats the adapter bids for, as a bit set; 0 when it does not bid. */
    public int supportBidding() {
        return 0;
    }

    public abstract boolean isInitialized();

    public abstract void initAds(MediationInitAdRequest request);

    /** The init request the host made for this adapter. */
    public MediationInitAdRequest getInitRequest() {
        if (initRequest == null) throw new IllegalStateException("The adapter has no init request");
        return initRequest;
    }

    public void onUserPrivacyChanged(MediationUserPrivacy privacy) {
    }

    /** The app moves the network to another mediation, named by [sourceId]. */
    public void migrateToMediation(int sourceId) {
    }

    /** The activity class the network shows its fullscreen ads in, for the host's manifest check. */
    public Class<?> getActivityClass() {
        return null;
    }

    /** Signals (a bidding token) for the host's server-side auction. */
    public void collectSignals(MediationAdSignalRequest request) {
        request.onFailure(new AdError(AdError.NOT_SUPPORTED, getClass().getSimpleName() + " collects no signals"));
    }

    public MediationAdLoader fetchAdBid(MediationAdBidRequest request) {
        return notSupported(request);
    }

    public MediationAdLoader loadAd(MediationBannerAdRequest request) {
        return notSupported(request);
    }

    public MediationAdLoader loadAd(MediationInterstitialAdRequest request) {
        return notSupported(request);
    }

    public MediationAdLoader loadAd(MediationRewardedAdRequest request) {
        return notSupported(request);
    }

    private MediationAdLoader notSupported(MediationAdUnitRequest request) {
        request.onFailure(new AdError(AdError.NOT_SUPPORTED,
                getClass().getSimpleName() + " does not support " + request.getFormat()));
        return new MediationAdLoader() { };
    }
}
