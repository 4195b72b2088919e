package com.brabevia.game_bot.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * Checks the initData a Telegram Mini App sends (a URL-encoded query string such as
 * "query_id=...&user=%7B...%7D&auth_date=...&hash=...") as Telegram documents it: the secret key
 * is HMAC-SHA256 of the bot token keyed with "WebAppData", and hash must equal the hex
 * HMAC-SHA256, under that key, of the data-check-string, i.e. every other field as "key=value"
 * (values decoded), sorted by key and joined with '\n'.
 */
public class TelegramAuthVerifier {

    private static final Logger log = LoggerFactory.getLogger(TelegramAuthVerifier.class);

    private static final String HMAC_SHA256 = "HmacSHA256";

    /**
     * Unknown fields in the user JSON are ignored, so fields Telegram adds later do not make
     * reading fail.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * True only when initData carries a hash that matches its other fields for this bot token.
     * Malformed data gives false.
     */
    public static boolean verifyInitData(String initData, String botToken) {
        // A blank initData or token never verifies.
        if (StringUtils.isBlank(initData) || StringUtils.isBlank(botToken)) {
            return false;
        }
        try {
            Map<String, String> fields = parse(initData);
            // The hash is removed before the data-check-string is built, because it is not part of
            // the signed fields.
            String hash = fields.remove("hash");
            if (StringUtils.isBlank(hash)) {
                return false;
            }
            // The TreeMap from parse keeps the keys sorted, as the data-check-string requires; any
            // other order gives a different hash.
            String dataCheckString = fields.entrySet().stream()
                    .map(entry -> entry.getKey() + "=" + entry.getValue())
                    .collect(Collectors.joining("\n"));
            // "WebAppData" is the key and the bot token the data; swapping them gives a different
            // secret.
            byte[] secretKey = hmacSha256("WebAppData".getBytes(StandardCharsets.UTF_8),
                    botToken.getBytes(StandardCharsets.UTF_8));
            byte[] expected = hmacSha256(secretKey, dataCheckString.getBytes(StandardCharsets.UTF_8));
            // Constant-time comparison of the hex digests, case-insensitive on the received hash.
            return MessageDigest.isEqual(toHex(expected).getBytes(StandardCharsets.US_ASCII),
                    hash.toLowerCase().getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            // Any exception, such as a malformed percent escape, counts as not verified.
            log.error("invalid init data: {}", initData, e);
            return false;
        }
    }

    /**
     * The Telegram user in initData's "user" field (JSON), or null when there is none or it cannot
     * be read. The signature is not checked here.
     */
    public static User toUserInfo(String initData) {
        if (StringUtils.isBlank(initData)) {
            return null;
        }
        try {
            String userJson = parse(initData).get("user");
            if (StringUtils.isBlank(userJson)) {
                return null;
            }
            return OBJECT_MAPPER.readValue(userJson, User.class);
        } catch (Exception e) {
            log.error("can not read user from init data: {}", initData, e);
            return null;
        }
    }

    /**
     * Splits the query string into decoded key/value pairs, sorted by key. A repeated key keeps
     * its last value.
     */
    private static TreeMap<String, String> parse(String initData) {
        TreeMap<String, String> fields = new TreeMap<>();
        // Empty parts, from "&&" or a trailing '&', are skipped; a part without '=' becomes a key
        // with an empty value.
        for (String part : initData.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int index = part.indexOf('=');
            String key = index < 0 ? part : part.substring(0, index);
            String value = index < 0 ? "" : part.substring(index + 1);
            // Only the first '=' splits, so a value may itself contain '='; URLDecoder also turns
            // '+' into a space.
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    /**
     * A new Mac on every call, because Mac instances are not thread-safe.
     */
    private static byte[] hmacSha256(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance(HMAC_SHA256);
        mac.init(new SecretKeySpec(key, HMAC_SHA256));
        return mac.doFinal(data);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Lowercase hex, two digits per byte, e.g. 0x0A gives "0a"; this is why the received
            // hash is lowercased before the comparison.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
