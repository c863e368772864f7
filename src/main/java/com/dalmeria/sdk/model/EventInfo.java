/*
 * Serializes the ids of a load for an event; instances come from EventInfoBuilder, whose fields
 * the package-private constructor copies one by one.
 */
package com.dalmeria.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/** Which load an event belongs to. Built by EventInfoBuilder. */
public final class EventInfo {
    public final String requestId;
    public final String unitId;
    public final String placementId;
    public final int adType;
    public final String adId;
    public final String tag;
    public final int requestMode;
    public final Map<String, String> extras;

    EventInfo(EventInfoBuilder b) {
        requestId = b.requestId;
        unitId = b.unitId;
        placementId = b.placementId;
        adType = b.adType;
        adId = b.adId;
        tag = b.tag;
        requestMode = b.requestMode;
        extras = b.extras;
    }

    public JSONObject toJson() throws JSONException {
        // org.json's put drops a key whose value is null, so adId and tag are left out when the
        // builder was made without a response.
        JSONObject json = new JSONObject().put("requestId", requestId).put("unitId", unitId)
                .put("placementId", placementId).put("adType", adType).put("adId", adId)
                .put("tag", tag).put("requestMode", requestMode);
        // Null extras are omitted rather than sent as an empty object.
        if (extras != null) json.put("extras", new JSONObject(extras));
        return json;
    }
}
