package com.dalmeria.sdk.response;

/** A response received for a request: which request, from where, when it started, and its body. */
public final class HttpResponse {
    public final String requestId;
    public final String url;
    public final long startTime;
    public final byte[] body;

    public HttpResponse(String requestId, String url, long startTime, byte[] body) {
        this.requestId = requestId;
        this.url = url;
        this.startTime = startTime;
        this.body = body;
    }
}
