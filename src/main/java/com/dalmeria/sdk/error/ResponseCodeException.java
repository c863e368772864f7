package com.dalmeria.sdk.error;

/** The ad server answered an HTTP status other than 2xx; the code is that status. */
public class ResponseCodeException extends NetException {
    public ResponseCodeException(int code, String message) {
        super(code, message);
    }
}
