package com.dalmeria.sdk.model;

import java.util.Map;

public final class EventInfoBuilder {
    public String requestId;
    public String unitId;
    public String placementId;
    public int adType;
    public String adId;
    public String tag;
    public int requestMode;
    public Map<String, String> extras;

    /** Called after each field change; a builder here has no parent builder to notify. */
    public void onChanged() {
    }

    public EventInfo build() {
        return new EventInfo(this);
    }
}
