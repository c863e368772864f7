package com.dalmeria.sdk.model;

/** What ResponseDispatcher broadcasts. */
public enum ResponseEvent {
    AD_RESPONSE
}
