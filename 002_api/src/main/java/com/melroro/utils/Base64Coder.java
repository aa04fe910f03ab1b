/*
 * Both directions use UTF-8 and java.util.Base64's basic alphabet with padding, so
 * decodeString(encodeString(s)) gives s back.
 */
package com.melroro.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Standard Base64 of a UTF-8 string on one line, as the tracking protocol sends it in a form
 * field.
 */
public class Base64Coder {

    public static String encodeString(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String decodeString(String s) {
        // Throws IllegalArgumentException on text that is not valid Base64.
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
