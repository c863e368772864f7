package com.dalmeria.sdk.model;

/** The load timeout; 0 or less means none. */
public final class TimeoutSettings {
    public static final TimeoutSettings DEFAULT = new TimeoutSettings(0);

    public final int millis;

    public TimeoutSettings(int millis) {
        this.millis = millis;
    }
}
