package com.dalmeria.sdk.proto;

public final class Messages {
    private Messages() {
    }

    /** The error for a message built without its required fields. */
    public static RuntimeException newUninitializedException(Object message) {
        return new IllegalStateException("Message missing required fields: " + message.getClass().getSimpleName());
    }
}
