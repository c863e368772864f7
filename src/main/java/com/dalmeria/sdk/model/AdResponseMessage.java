package com.dalmeria.sdk.model;

import com.dalmeria.sdk.proto.ResponseMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad server's answer to an ad request, and the form of a bid payload: a status (1 ad, 2 no
 * fill, others refused or failed), the server's time, an error message and maybe an ad.
 */
public class AdResponseMessage extends ResponseMessage {
    public final int status;
    public final long timestamp;
    public final AdData ad;
    private final String errorMessage;

    public AdResponseMessage(int status, long timestamp, AdData ad, String errorMessage) {
        this.status = status;
        this.timestamp = timestamp;
        this.ad = ad;
        this.errorMessage = errorMessage;
    }

    public static AdResponseMessage parseFrom(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        JSONObject ad = json.optJSONObject("ad");
        return new AdResponseMessage(json.getInt("status"), json.optLong("timestamp"),
                ad == null ? null : AdData.fromJson(ad), json.optString("message", ""));
    }

    public boolean hasAd() {
        return ad != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
