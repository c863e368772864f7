/*
 * Wraps the optional load timeout from the init answer; DEFAULT has no timeout.
 */
package com.dalmeria.sdk.model;

import org.json.JSONObject;

/** Load settings the ad server answers at init; the timeout is optional. */
public final class LoadSettings {
    public static final LoadSettings DEFAULT = new LoadSettings(null);

    public final TimeoutSettings timeout;
    private final boolean hasTimeout;

    public LoadSettings(TimeoutSettings timeout) {
        this.timeout = timeout;
        this.hasTimeout = timeout != null;
    }

    public static LoadSettings fromJson(JSONObject json) {
        if (json == null) return DEFAULT;
        JSONObject timeout = json.optJSONObject("timeout");
        // A timeout object without millis still counts: {"timeout":{}} gives TimeoutSettings(0)
        // and hasTimeout true, while a null json gives DEFAULT.
        return new LoadSettings(timeout == null ? null : new TimeoutSettings(timeout.optInt("millis")));
    }

    public boolean hasTimeout() {
        return hasTimeout;
    }
}
