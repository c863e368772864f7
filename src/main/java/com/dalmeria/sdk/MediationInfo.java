package com.dalmeria.sdk;

/** The mediation platform that loads ads through the SDK; sent with each ad request. */
public final class MediationInfo {
    public final String name;
    public final String sdkVersion;
    public final String adapterVersion;

    public MediationInfo(String name, String sdkVersion, String adapterVersion) {
        this.name = name;
        this.sdkVersion = sdkVersion;
        this.adapterVersion = adapterVersion;
    }
}
