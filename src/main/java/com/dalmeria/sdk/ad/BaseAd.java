package com.dalmeria.sdk.ad;

import com.dalmeria.sdk.core.AdResponse;
import com.dalmeria.sdk.loader.AdLoadState;

import java.util.Map;

/** A loaded ad: the load state it came from, the server's response and the load's extras. */
public abstract class BaseAd {
    public abstract AdLoadState getLoadState();

    public abstract AdResponse getResponse();

    public abstract Map<String, String> getExtras();
}
