package com.dalmeria.sdk;

/** An error handed to the publisher: a numeric code and a message. */
public class AdError {
    /** The SDK was used before DalmeriaSDK.init succeeded. */
    public static final AdError NOT_INITIALIZED = new AdError(10001, "Dalmeria SDK is not initialized");

    public final int code;
    public final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError(" + code + ", " + message + ")";
    }
}
