package com.dalmeria.sdk.model;

import java.util.List;

/**
 * A URL of an ad's response with the placeholder keys it may fill. url and label hold a String,
 * or the raw ByteData until UrlTemplate.createAll decodes them.
 */
public class UrlEntry {
    public Object url;
    public Object label;
    public final List<String> params;

    public UrlEntry(Object url, Object label, List<String> params) {
        this.url = url;
        this.label = label;
        this.params = params;
    }
}
