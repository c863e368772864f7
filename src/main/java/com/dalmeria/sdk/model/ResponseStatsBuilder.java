package com.dalmeria.sdk.model;

public final class ResponseStatsBuilder {
    public int result;
    public int loadTime;
    public int errorCode;

    /** Called after each field change; a builder here has no parent builder to notify. */
    public void onChanged() {
    }

    public ResponseStats build() {
        return new ResponseStats(this);
    }
}
