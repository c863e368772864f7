package com.dalmeria.sdk.proto;

import java.nio.charset.StandardCharsets;

/** Raw bytes of a message field, decoded on demand. */
public final class ByteData {
    private final byte[] bytes;

    public ByteData(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public String toUtf8() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
