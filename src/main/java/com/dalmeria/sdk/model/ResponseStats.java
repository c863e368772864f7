/*
 * Holds immutable stats for a load's end, copied from ResponseStatsBuilder and serialized with all
 * three fields.
 */
package com.dalmeria.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/** The stats of a load's end; result (1 loaded, 2 failed) is required. */
public final class ResponseStats {
    public final int result;
    public final int loadTime;
    public final int errorCode;

    ResponseStats(ResponseStatsBuilder b) {
        result = b.result;
        loadTime = b.loadTime;
        errorCode = b.errorCode;
    }

    public boolean isInitialized() {
        // A builder's result starts at 0, so stats whose result was never set report false here.
        return result != 0;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("result", result).put("loadTime", loadTime).put("errorCode", errorCode);
    }
}
