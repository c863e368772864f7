package com.dalmeria.sdk.core;

/** Marks an AdRequest that carries more than the plain request (see ReloadableRequest). */
public interface ExtendedRequest {
}
