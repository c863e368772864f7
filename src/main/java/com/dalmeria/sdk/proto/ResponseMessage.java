package com.dalmeria.sdk.proto;

/** A message the ad server answers to a request. */
public abstract class ResponseMessage {
}
