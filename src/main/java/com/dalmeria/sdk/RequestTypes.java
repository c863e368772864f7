/*
 * Holds the request type codes, with a check that is false for a null request or any type other
 * than PAYLOAD.
 */
package com.dalmeria.sdk;

public final class RequestTypes {
    public static final int REGULAR = 1;
    public static final int PAYLOAD = 2;

    private RequestTypes() {
    }

    public static boolean isPayloadRequest(AdRequest request) {
        return request != null && request.type == PAYLOAD;
    }
}
