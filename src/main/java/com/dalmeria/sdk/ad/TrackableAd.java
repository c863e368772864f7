package com.dalmeria.sdk.ad;

/** An ad whose tracking URLs are built as UrlTemplates (UrlTemplate.createAll). */
public abstract class TrackableAd extends BaseAd {
}
