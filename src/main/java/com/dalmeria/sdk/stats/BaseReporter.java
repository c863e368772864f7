/*
 * Serializes an event's info, type and stats into one JSON body and posts it to the configured
 * endpoint plus /event through NetworkClient's submit, without waiting for an answer. The two
 * report overloads differ only in which stats type they serialize.
 */
package com.dalmeria.sdk.stats;

import com.dalmeria.sdk.config.SdkConfig;
import com.dalmeria.sdk.error.NetException;
import com.dalmeria.sdk.model.EventInfo;
import com.dalmeria.sdk.model.EventType;
import com.dalmeria.sdk.model.RequestStats;
import com.dalmeria.sdk.model.ResponseStats;
import com.dalmeria.sdk.net.NetworkClient;
import com.dalmeria.sdk.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends events to the ad server's collector ({endpoint}/event); a failed send is dropped. */
public class BaseReporter {
    protected final SdkConfig config;

    public BaseReporter(SdkConfig config) {
        this.config = config;
    }

    public void report(EventInfo info, EventType type, RequestStats stats) {
        try {
            send(info, type, stats.toJson());
        } catch (JSONException ignored) {
        }
    }

    public void report(EventInfo info, EventType type, ResponseStats stats) {
        try {
            send(info, type, stats.toJson());
        } catch (JSONException ignored) {
        }
    }

    private void send(EventInfo info, EventType type, JSONObject stats) throws JSONException {
        final String url = config.endpoint + "/event";
        // Body shape is {"type": enum name, "appId", "info", "stats"} in UTF-8. It is built before
        // submit, so a JSONException reaches report's catch and the event is skipped before any
        // send.
        final byte[] body = StringUtils.toBytes(new JSONObject().put("type", type.name()).put("appId", config.appId)
                .put("info", info.toJson()).put("stats", stats).toString());
        NetworkClient.get().submit(() -> {
            try {
                NetworkClient.get().post(url, body, 10_000);
            } catch (NetException ignored) {
            }
        });
    }
}
