package com.dalmeria.sdk.ad;

/** Per-ad settings handed to the URL templates built for an ad. */
public class AdSettings {
}
