/*
 * Converts text to and from standard Base64, always through UTF-8 bytes, so a string encoded here
 * decodes back to the same string.
 */
package com.brabevia.game_bot.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Utils {

    /**
     * 将普通字符串编码为Base64字符串
     *
     * @param text 普通字符串
     * @return 编码后的Base64字符串
     */
    public static String encodeToBase64(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Input text cannot be null or empty.");
        }

        // UTF-8 is fixed rather than the platform default, so both directions agree on any
        // machine.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * 将Base64字符串解码回普通字符串
     *
     * @param base64Text Base64编码的字符串
     * @return 解码后的普通字符串
     */
    public static String decodeFromBase64(String base64Text) {
        if (base64Text == null) {
            throw new IllegalArgumentException("Input Base64 text cannot be null or empty.");
        }

        // The basic decoder rejects characters outside the standard alphabet with
        // IllegalArgumentException.
        byte[] decodedBytes = Base64.getDecoder().decode(base64Text);
        return new String(decodedBytes, StandardCharsets.UTF_8);
    }
}
