package com.dalmeria.sdk.report;

import android.util.Log;

import com.dalmeria.sdk.ad.BaseAd;
import com.dalmeria.sdk.model.ResponseEvent;

/** Broadcasts the ad responses of the loads; the broadcast is the SDK's log. */
public class ResponseDispatcher {
    public void dispatch(BaseAd ad, ResponseEvent event, long timeMillis) {
        Log.i("Dalmeria", event + " placement=" + ad.getLoadState().placementId + " ad="
                + ad.getResponse().data.id + " at " + timeMillis);
    }
}
