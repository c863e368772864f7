package com.dalmeria.sdk.model;

/** The events reported to the ad server's collector. */
public enum EventType {
    AD_REQUEST, AD_RESPONSE_CALLBACK
}
