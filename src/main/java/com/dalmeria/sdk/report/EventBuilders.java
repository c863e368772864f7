package com.dalmeria.sdk.report;

import com.dalmeria.sdk.core.AdResponse;
import com.dalmeria.sdk.loader.AdLoadState;
import com.dalmeria.sdk.model.EventInfoBuilder;

import java.util.Map;

public final class EventBuilders {
    private EventBuilders() {
    }

    /** The event info of a load: its ids, the ad's id and tag when there is a response, and the extras. */
    public static EventInfoBuilder newEventInfo(AdLoadState state, AdResponse response, Map<String, String> extras) {
        EventInfoBuilder builder = new EventInfoBuilder();
        builder.requestId = state.requestId;
        builder.unitId = state.unitId;
        builder.placementId = state.placementId;
        builder.adType = state.adType;
        builder.extras = extras != null ? extras : state.extras;
        if (response != null) {
            builder.adId = response.data.id;
            builder.tag = response.tag;
        }
        return builder;
    }
}
