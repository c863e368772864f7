package com.dalmeria.sdk.url;

/** Holds the URLs the SDK keeps for its loads; handed to each AdLoader. */
public final class UrlManager {
}
