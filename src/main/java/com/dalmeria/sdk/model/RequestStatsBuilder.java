package com.dalmeria.sdk.model;

public final class RequestStatsBuilder {
    public int result;
    public int totalTime;
    public int queueTime;
    public int networkTime;
    public int reloadCount;
    public int errorCode;

    /** Called after each field change; a builder here has no parent builder to notify. */
    public void onChanged() {
    }

    public RequestStats build() {
        return new RequestStats(this);
    }
}
