/*
 * Null-tolerant emptiness check for text, and UTF-8 encoding of strings.
 */
package com.dalmeria.sdk.util;

import java.nio.charset.StandardCharsets;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Encodes as UTF-8 whatever the platform's default charset is.
     */
    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
