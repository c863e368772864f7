/*
 * Stand-in for the CAS mediation SDK's own ad request (CAS is not served), the object the host
 * hands to an adapter for any format and for bids: it records what the adapter's loader reports in
 * [events], in arrival order.
 */
package com.velvovik.mediation.core;

import android.content.Context;
import android.view.ViewGroup;
import com.cleversolutions.ads.AdError;
import com.cleversolutions.ads.TargetingOptions;
import com.cleversolutions.ads.android.CAS;
import com.velvovik.sdk.AdFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostAdRequest implements MediationAdBidRequest, MediationBannerAdRequest,
        MediationInterstitialAdRequest, MediationRewardedAdRequest, MediationAdSignalRequest {
    private final Context context;
    private final AdFormat format;
    private final String unitId;
    private final double floor;
    private final boolean testRequest;
    private final int adSizeId;
    private volatile String bidResponse;
    /** "loaded", "failed AdError(..)", "signals <token>", "clicked", "shown", "closed", "rewarded", "bid <cpm>". */
    public final List<String> events = new CopyOnWriteArrayList<>();

    /** [adSizeId] names the banner size; other formats ignore it. */
    public HostAdRequest(Context context, AdFormat format, String unitId, double floor,
                         boolean testRequest, int adSizeId) {
        this.context = context;
        this.format = format;
        this.unitId = unitId;
        this.floor = floor;
        this.testRequest = testRequest;
        this.adSizeId = adSizeId;
    }

    @Override public Context getContext() { return context; }

    @Override public AdFormat getFormat() { return format; }

    @Override public String getUnitId() { return unitId; }

    @Override public double getFloor() { return floor; }

    @Override public boolean isTestRequest() { return testRequest; }

    @Override public TargetingOptions getTargeting() { return CAS.INSTANCE.getTargetingOptions(); }

    @Override public int getAdSizeId() { return adSizeId; }

    @Override public MediationBannerAdRequest forBannerAd() { return this; }

    @Override public String getBidResponse() { return bidResponse; }

    /** The host's server-side auction won with this payload. */
    public void setBidResponse(String bidResponse) { this.bidResponse = bidResponse; }

    @Override public ViewGroup.LayoutParams createAdLayout() {
        int[][] sizes = {{320, 50}, {728, 90}, {300, 250}};
        if (adSizeId < 0 || adSizeId >= sizes.length) {
            return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        float density = context.getResources().getDisplayMetrics().density;
        return new ViewGroup.LayoutParams(Math.round(sizes[adSizeId][0] * density), Math.round(sizes[adSizeId][1] * density));
    }

    @Override public void onSuccess(String signals) { events.add("signals " + signals); }

    @Override public void onBidResponse(double cpm) { events.add("bid " + cpm); }

    @Override public void onSuccess() { events.add("loaded"); }

    @Override public void onFailure(AdError error) { events.add("failed " + error); }

    @Override public void onAdClicked() { events.add("clicked"); }

    @Override public void onAdShown() { events.add("shown"); }

    @Override public void onAdClosed() { events.add("closed"); }

    @Override public void onAdRewarded() { events.add("rewarded"); }
}
