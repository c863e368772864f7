/*
 * Holds one ad parsed from a response's JSON; DEFAULT is an empty ad whose adType is 0.
 */
package com.dalmeria.sdk.model;

import org.json.JSONObject;

/** The ad of a response: its id, placement, type and creative. */
public class AdData {
    public static final AdData DEFAULT = new AdData("", "", 0, "");

    public final String id;
    public final String placementId;
    public final int adType;
    public final String html;

    public AdData(String id, String placementId, int adType, String html) {
        this.id = id;
        this.placementId = placementId;
        this.adType = adType;
        this.html = html;
    }

    public static AdData fromJson(JSONObject json) {
        // optString and optInt fill missing keys with "" and 0, so a parsed ad has no null fields;
        // {"id":"a"} gives id "a", empty placementId and html, and adType 0.
        return new AdData(json.optString("id"), json.optString("placementId"), json.optInt("adType"), json.optString("html"));
    }

    public String getPlacementId() {
        return placementId;
    }

    public int getAdType() {
        return adType;
    }
}
