/*
 * Builds failure events for an ad load from the timing marks kept in AdLoadState and sends them
 * through BaseReporter. reportLoadFailure sends response stats as AD_RESPONSE_CALLBACK, and
 * reportRequestFailure sends request stats as AD_REQUEST. Both set result 2 and copy the error's
 * code.
 */
package com.dalmeria.sdk.stats;

import com.dalmeria.sdk.AdError;
import com.dalmeria.sdk.AdRequest;
import com.dalmeria.sdk.ad.BaseAd;
import com.dalmeria.sdk.config.SdkConfig;
import com.dalmeria.sdk.core.AdLoadError;
import com.dalmeria.sdk.core.AdResponse;
import com.dalmeria.sdk.loader.AdLoadState;
import com.dalmeria.sdk.model.EventInfoBuilder;
import com.dalmeria.sdk.model.EventType;
import com.dalmeria.sdk.model.RequestStatsBuilder;
import com.dalmeria.sdk.model.ResponseStatsBuilder;
import com.dalmeria.sdk.reload.ReloadableRequest;
import com.dalmeria.sdk.report.EventBuilders;

/** The load's events: a request that failed (AD_REQUEST) and a load that failed (AD_RESPONSE_CALLBACK), result 2. */
public class EventReporter extends BaseReporter {
    public EventReporter(SdkConfig config) {
        super(config);
    }

    public static ResponseStatsBuilder newResponseStats(AdLoadState state, BaseAd ad) {
        ResponseStatsBuilder builder = new ResponseStatsBuilder();
        // Load time runs between the "start" and "ad_filled" marks and is narrowed to int.
        builder.loadTime = (int) state.elapsed("start", "ad_filled");
        return builder;
    }

    public void reportLoadFailure(AdLoadState state, BaseAd ad, AdResponse response, AdError error) {
        ResponseStatsBuilder stats = newResponseStats(state, ad);
        stats.result = 2;
        stats.errorCode = error.code;
        // With no ad, null extras are sent rather than the call failing.
        report(EventBuilders.newEventInfo(state, response, ad == null ? null : ad.getExtras()).build(),
                EventType.AD_RESPONSE_CALLBACK, stats.build());
    }

    public void reportRequestFailure(AdLoadState state, boolean payloadRequest, int requestMode, AdLoadError error,
                                     AdRequest request) {
        EventInfoBuilder info = EventBuilders.newEventInfo(state, null, null);
        // A payload request is tagged "payload"; any other request carries no tag.
        info.tag = payloadRequest ? "payload" : null;
        info.requestMode = requestMode;
        RequestStatsBuilder stats = new RequestStatsBuilder();
        stats.result = 2;
        stats.errorCode = error.code;
        // All three spans use the same marks: total runs from start to net_req_end, split at
        // net_req_start into queue time before it and network time after it.
        stats.totalTime = (int) state.elapsed("start", "net_req_end");
        stats.queueTime = (int) state.elapsed("start", "net_req_start");
        stats.networkTime = (int) state.elapsed("net_req_start", "net_req_end");
        // reloadCount is filled only for a ReloadableRequest; for any other request the builder's
        // value is left unchanged.
        if (request instanceof ReloadableRequest) stats.reloadCount = ((ReloadableRequest) request).reloadCount;
        report(info.build(), EventType.AD_REQUEST, stats.build());
    }
}
