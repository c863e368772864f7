/*
 * Holds immutable stats for an ad request event, copied from RequestStatsBuilder and serialized to
 * JSON; toBuilder lets a caller change fields on a copy.
 */
package com.dalmeria.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/** The stats of an ad request event; result (1 success, 2 failure) is required. */
public final class RequestStats {
    /**
     * Built from a fresh builder, so every field is 0 and isInitialized is false until a result is
     * set on a copy.
     */
    public static final RequestStats DEFAULT = new RequestStatsBuilder().build();

    public final int result;
    public final int totalTime;
    public final int queueTime;
    public final int networkTime;
    public final int reloadCount;
    public final int errorCode;

    RequestStats(RequestStatsBuilder b) {
        result = b.result;
        totalTime = b.totalTime;
        queueTime = b.queueTime;
        networkTime = b.networkTime;
        reloadCount = b.reloadCount;
        errorCode = b.errorCode;
    }

    /**
     * Copies all six fields; for example, DEFAULT.toBuilder() with result = 1 builds stats whose
     * isInitialized is true, while DEFAULT itself stays unchanged.
     */
    public RequestStatsBuilder toBuilder() {
        RequestStatsBuilder b = new RequestStatsBuilder();
        b.result = result;
        b.totalTime = totalTime;
        b.queueTime = queueTime;
        b.networkTime = networkTime;
        b.reloadCount = reloadCount;
        b.errorCode = errorCode;
        return b;
    }

    public boolean isInitialized() {
        return result != 0;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("result", result).put("totalTime", totalTime).put("queueTime", queueTime)
                .put("networkTime", networkTime).put("reloadCount", reloadCount).put("errorCode", errorCode);
    }
}
