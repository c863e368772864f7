/*
 * Defines the load failures as fixed constants, plus server statuses passed through; each pairs a
 * message and code the publisher sees with a description for reports.
 */
package com.dalmeria.sdk.core;

import com.dalmeria.sdk.AdError;

/** Why a load failed: the code and message the publisher sees, and a description for the reports. */
public class AdLoadError extends AdError {
    /**
     * Several constants share the message "No ad fill", so only the code and description tell them
     * apart; for example, EMPTY_RESPONSE is 20004 and AD_TYPE_MISMATCH is 20005.
     */
    public static final AdLoadError NO_FILL = new AdLoadError("No ad fill", 20001, "no fill");
    public static final AdLoadError REQUEST_REFUSED = new AdLoadError("Request refused", 20002, "request refused by the server");
    public static final AdLoadError UNKNOWN_STATUS = new AdLoadError("No ad fill", 20003, "unknown response status");
    public static final AdLoadError EMPTY_RESPONSE = new AdLoadError("No ad fill", 20004, "response without an ad");
    public static final AdLoadError AD_TYPE_MISMATCH = new AdLoadError("No ad fill", 20005, "ad type mismatch");
    public static final AdLoadError PLACEMENT_MISMATCH = new AdLoadError("Invalid bid payload", 20006, "placement mismatch");
    public static final AdLoadError RESPONSE_ERROR = new AdLoadError("No ad fill", 20033, "invalid response");
    public static final AdLoadError PAYLOAD_RESPONSE_ERROR = new AdLoadError("Invalid bid payload", 20036, "invalid payload");
    public static final AdLoadError LOAD_TIMEOUT = new AdLoadError("Load timeout", 20040, "load timeout");

    public final String description;

    /** A server status passed through: its code and message. */
    public AdLoadError(int code, String message) {
        // The server's message fills both message and description, so AdLoadError(7, "x") reports
        // "x" in both.
        this(message, code, message);
    }

    public AdLoadError(String message, int code, String description) {
        super(code, message);
        this.description = description;
    }
}
