/*
 * Builds Telegram Web App initData for a chosen user and sends HTTP requests carrying it to the
 * application under test on its local port. initData signs the sorted fields with a key derived
 * from a bot token. send attaches the result as an initData header. call combines both with the
 * gamble bot token and parses a 200 body as JSON with the inherited JSON mapper, failing the test
 * on any other status.
 */
package com.brabevia.game_bot.controller;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.web.server.LocalServerPort;

import com.brabevia.game_bot.BotIntegrationTest;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Calls the web API as the Mini-App does: each request carries Telegram's initData for a user, signed
 * with the bot token the way Telegram signs it for Web Apps.
 */
abstract class WebApiTestBase extends BotIntegrationTest {

    /**
     * One client is shared by every request of every subclass; it keeps no per-test state.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Spring fills this with the port the embedded server started on, so it is only usable once
     * the web environment is up.
     */
    @LocalServerPort
    protected int port;

    @Value("${bot.gamble.token}")
    protected String gambleToken;

    /**
     * The fields go into a TreeMap so the check string lists keys alphabetically, auth_date before
     * user; hash is added only after signing, so it is never part of what it signs.
     */
    protected String initData(long userId, String token) throws Exception {
        Map<String, String> fields = new TreeMap<>();
        // auth_date is the current time in whole seconds, so a server that checks freshness
        // accepts it.
        fields.put("auth_date", String.valueOf(System.currentTimeMillis() / 1000));
        fields.put("user", "{\"id\":" + userId + ",\"first_name\":\"Web" + userId + "\",\"is_bot\":false}");
        // The check string is key=value pairs in key order, joined by newlines and not
        // URL-encoded, for example auth_date=…, a newline, then user={"id":7,…}.
        String checkString = fields.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("\n"));
        // Two-step HMAC-SHA256: the token is signed with the constant key to get the secret, then
        // the check string is signed with that secret; swapping key and data in either step gives
        // a hash the server rejects.
        byte[] secret = hmac("WebAppData".getBytes(StandardCharsets.UTF_8), token);
        // The signature is stored as lower-case hex under hash, which now sorts between auth_date
        // and user.
        fields.put("hash", HexFormat.of().formatHex(hmac(secret, checkString)));
        // Only values are URL-encoded, so the user JSON survives as one query-string value and the
        // result reads auth_date=…&hash=…&user=….
        return fields.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    /**
     * A new Mac per call, because a Mac instance carries state between init and doFinal.
     */
    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /** The response of a request signed for the user (no initData when initData is null). */
    protected HttpResponse<String> send(String method, String path, String initData, String body) throws Exception {
        // The path is appended directly after the port, so it must start with a slash.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // With null initData the header is left out, letting tests send requests that carry no
        // login data at all.
        if (initData != null) {
            request.header("initData", initData);
        }
        // Blocks until the whole body is read as a string; a non-2xx status comes back as a normal
        // response, not as an exception.
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The JSON answer of a signed request that passed the login check. */
    protected JsonNode call(String method, String path, long userId) throws Exception {
        // Sends no body, and signs initData with the gamble bot token.
        HttpResponse<String> response = send(method, path, initData(userId, gambleToken), null);
        // Any status other than 200 fails the test with the path, the status and the body, so the
        // cause shows in the failure message.
        if (response.statusCode() != 200) {
            throw new AssertionError(path + " answered " + response.statusCode() + ": " + response.body());
        }
        return JSON.readTree(response.body());
    }
}
