package com.dalmeria.sdk.error;

/**
 * A failed exchange with the ad server. Codes: 700 connectivity, 701 connect timeout, 702 read
 * timeout, 800 unreadable response, 900 refused for a child-directed user (COPPA).
 */
public class NetException extends Exception {
    public final int code;

    public NetException(int code, String message) {
        super(message);
        this.code = code;
    }
}
