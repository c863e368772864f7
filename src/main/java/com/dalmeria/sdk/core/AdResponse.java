package com.dalmeria.sdk.core;

import com.dalmeria.sdk.model.AdData;

/** The ad of a status-1 response, with the loader's payload tag. */
public class AdResponse {
    public final AdData data;
    public final String tag;

    public AdResponse(AdData data, String tag) {
        this.data = data;
        this.tag = tag;
    }
}
