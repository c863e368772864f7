package com.dalmeria.sdk;

/** The user consents the SDK keeps; true grants, false refuses (COPPA false: the user is a child). */
public enum Consent {
    GDPR, CCPA, COPPA
}
