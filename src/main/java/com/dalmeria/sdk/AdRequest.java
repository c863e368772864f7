package com.dalmeria.sdk;

/**
 * What a load asks for: a regular request goes to the ad server; a payload request carries the
 * winning bid's ad response (the bid payload) and is answered from it.
 */
public class AdRequest {
    public final int type;
    private final String payload;
    public final MediationInfo mediationInfo;

    public AdRequest(int type, String payload, MediationInfo mediationInfo) {
        this.type = type;
        this.payload = payload;
        this.mediationInfo = mediationInfo;
    }

    public String getPayload() {
        return payload;
    }
}
