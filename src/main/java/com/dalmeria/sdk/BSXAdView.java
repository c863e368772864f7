/*
 * Loads a banner through DalmeriaSDK.load with the BANNER state: from the ad server, or from a bid
 * response when one is given. On success it replaces its children with the creative's WebView
 * filling the frame. The listener is read when each callback fires, so one set after loadAd still
 * hears the result; with none set, results and clicks are dropped.
 */
package com.dalmeria.sdk;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalmeria.sdk.ad.BaseAd;
import com.dalmeria.sdk.loader.AdLoadState;

/** A banner: loads through an AdLoader and shows the loaded creative inside itself. */
public class BSXAdView extends FrameLayout {
    /** Hears the banner's load and its clicks, on the main thread. */
    public interface AdViewListener extends AdLoadCallback {
        void onAdClicked();
    }

    private final String unitId;
    /**
     * Read when loadAd runs, so it must be set first. When it is null, the load records no
     * mediation extra.
     */
    private MediationInfo mediationInfo;
    private AdViewListener listener;

    public BSXAdView(Context context, String unitId) {
        super(context);
        this.unitId = unitId;
    }

    public void setMediationInfo(MediationInfo mediationInfo) {
        this.mediationInfo = mediationInfo;
    }

    public void setAdViewListener(AdViewListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        load(null);
    }

    /** Loads the ad of a winning bid. */
    public void loadAd(String bidResponse) {
        load(bidResponse);
    }

    private void load(String bidResponse) {
        DalmeriaSDK.load(AdLoadState.BANNER, unitId, bidResponse, mediationInfo, new AdLoadCallback() {
            @Override
            public void onAdLoaded(BaseAd ad) {
                // Clearing first means a second successful load replaces the creative rather than
                // stacking a second one.
                removeAllViews();
                addView(((DalmeriaAd) ad).createView(getContext(), () -> {
                    if (listener != null) listener.onAdClicked();
                }), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (listener != null) listener.onAdLoaded(ad);
            }

            @Override
            public void onAdLoadError(AdError error) {
                if (listener != null) listener.onAdLoadError(error);
            }
        });
    }
}
