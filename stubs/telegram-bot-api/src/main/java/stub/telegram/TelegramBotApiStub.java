/*
 * STAND-IN, not Telegram: a small local HTTP server answering the Telegram Bot API methods that the
 * game bots call, so the program can run and be tested with no network. One update queue, and one
 * record of chats and messages, per bot token. It also has three plain endpoints for a person or a
 * test to play a user:
 *   POST /stub/{token}/message   {"chat_id","chat_type","chat_title","user_id","first_name","username",
 *                                 "text","reply_to_message_id","extra":{...fields merged into the message}}
 *   POST /stub/{token}/press     {"chat_id","message_id","data","user_id","first_name","username"}
 *   GET  /stub/{token}/chats/{chatId}   what the bot sent to that chat, with the answers to callbacks
 *   POST /stub/{token}/update    any other update as Telegram writes it (my_chat_member...), given its update_id
 * Start: java -jar target/telegram-bot-api-stub.jar [port]   (default 8081, on 127.0.0.1)
 * and point the program's telegram.api.url at http://127.0.0.1:8081/bot
 */
package stub.telegram;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs a local HTTP server that plays the Telegram Bot API for any number of bot tokens, plus test
 * endpoints that inject user messages, button presses and raw updates. Every request goes through
 * handle, which sends /bot paths to call and /stub paths to userMessage, press or deliver, and
 * wraps Bot API results in Telegram's ok/result envelope. Each token's Bot holds its update queue,
 * its webhook and its per-chat message records, and all of these are read and changed under that
 * Bot's monitor. getUpdates waits on that monitor until deliver queues an update and calls
 * notifyAll, or until its timeout passes. With a webhook set, deliver posts the update there
 * instead and runs any method named in the answer.
 */
public class TelegramBotApiStub {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, Bot> bots = new ConcurrentHashMap<>();
    private final AtomicLong callbackIds = new AtomicLong(1);
    private HttpServer server;

    /** One bot token's state: its pending updates, its webhook and what it sent to each chat. */
    private static final class Bot {
        final String token;
        final List<ObjectNode> updates = new ArrayList<>();
        long nextUpdateId = 1;
        String webhookUrl;
        final Map<Long, Chat> chats = new HashMap<>();
        final Map<String, Long> callbackChats = new HashMap<>();

        Bot(String token) {
            this.token = token;
        }

        long id() {
            String head = token.contains(":") ? token.substring(0, token.indexOf(':')) : token;
            try {
                return Long.parseLong(head);
            } catch (NumberFormatException e) {
                return Math.abs((long) token.hashCode());
            }
        }

        ObjectNode user() {
            ObjectNode user = JSON.createObjectNode();
            user.put("id", id());
            user.put("is_bot", true);
            user.put("first_name", "bot" + id());
            user.put("username", "bot" + id());
            return user;
        }

        Chat chat(long chatId) {
            return chats.computeIfAbsent(chatId, Chat::new);
        }
    }

    /** A chat as one bot sees it: every message with the id the stand-in gave it, and the log. */
    private static final class Chat {
        final long id;
        String type = "private";
        String title;
        long nextMessageId = 1;
        final Map<Long, ObjectNode> messages = new LinkedHashMap<>();
        final ArrayNode log = JSON.createArrayNode();

        Chat(long id) {
            this.id = id;
        }

        ObjectNode node() {
            ObjectNode chat = JSON.createObjectNode();
            chat.put("id", id);
            chat.put("type", type);
            if (title != null) {
                chat.put("title", title);
            }
            return chat;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        TelegramBotApiStub stub = new TelegramBotApiStub();
        stub.start(port);
        System.out.println("Telegram Bot API stand-in listening on http://127.0.0.1:" + stub.port() + "/bot");
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private Bot bot(String token) {
        return bots.computeIfAbsent(token, Bot::new);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (path.startsWith("/bot")) {
                String rest = path.substring(4);
                int slash = rest.indexOf('/');
                // Any token is accepted here and gets a fresh Bot, whereas Telegram answers 401
                // Unauthorized for a token it does not know.
                Bot bot = bot(rest.substring(0, slash));
                String method = rest.substring(slash + 1);
                ObjectNode params = params(exchange.getRequestURI(), contentType, body);
                Object result;
                try {
                    result = call(bot, method, params);
                } catch (IllegalArgumentException e) {
                    ObjectNode error = JSON.createObjectNode();
                    error.put("ok", false);
                    error.put("error_code", 400);
                    error.put("description", "Bad Request: " + e.getMessage());
                    reply(exchange, 400, error);
                    return;
                }
                ObjectNode ok = JSON.createObjectNode();
                ok.put("ok", true);
                ok.set("result", JSON.valueToTree(result));
                reply(exchange, 200, ok);
            } else if (path.startsWith("/stub/")) {
                String[] parts = path.substring(6).split("/");
                Bot bot = bot(parts[0]);
                JsonNode request = body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
                JsonNode result;
                if (parts.length == 2 && parts[1].equals("message")) {
                    result = userMessage(bot, request);
                } else if (parts.length == 2 && parts[1].equals("press")) {
                    result = press(bot, request);
                } else if (parts.length == 2 && parts[1].equals("update")) {
                    ObjectNode update = ((ObjectNode) request).deepCopy();
                    deliver(bot, update);
                    result = update;
                } else if (parts.length == 3 && parts[1].equals("chats")) {
                    synchronized (bot) {
                        result = bot.chat(Long.parseLong(parts[2])).log.deepCopy();
                    }
                } else {
                    result = null;
                }
                if (result == null) {
                    reply(exchange, 404, JSON.createObjectNode().put("error", "not found"));
                } else {
                    reply(exchange, 200, result);
                }
            } else {
                reply(exchange, 404, JSON.createObjectNode().put("error", "not found"));
            }
        } catch (Exception e) {
            reply(exchange, 500, JSON.createObjectNode().put("error", String.valueOf(e)));
        }
    }

    private static void reply(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The method's parameters, from a JSON body, a form, a multipart form or the query string. */
    private static ObjectNode params(URI uri, String contentType, byte[] body) throws IOException {
        ObjectNode params = JSON.createObjectNode();
        if (uri.getRawQuery() != null) {
            form(params, uri.getRawQuery());
        }
        if (body.length == 0) {
            return params;
        }
        if (contentType.startsWith("application/json")) {
            JsonNode node = JSON.readTree(body);
            if (node.isObject()) {
                params.setAll((ObjectNode) node);
            }
        } else if (contentType.startsWith("multipart/form-data")) {
            multipart(params, contentType, body);
        } else {
            form(params, new String(body, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void form(ObjectNode params, String query) {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** A file part becomes {"file_name", "size"}; a text part its text. */
    private static void multipart(ObjectNode params, String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
        byte[] delimiter = boundary.getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int contentStart = headersEnd + 4;
            int contentEnd = next - 2;
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (name != null) {
                if (fileName != null) {
                    ObjectNode file = JSON.createObjectNode();
                    file.put("file_name", fileName);
                    file.put("size", contentEnd - contentStart);
                    params.set(name, file);
                } else {
                    params.put(name, new String(body, contentStart, contentEnd - contentStart, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String attribute) {
        String key = " " + attribute + "=\"";
        int at = headers.indexOf(key);
        if (at < 0) {
            key = ";" + attribute + "=\"";
            at = headers.indexOf(key);
        }
        if (at < 0) {
            return null;
        }
        int from = at + key.length();
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Telegram reads method names without regard to case, as the library sends some of them. */
    private Object call(Bot bot, String name, ObjectNode p) throws InterruptedException, IOException {
        String method = name.toLowerCase(Locale.ROOT);
        if (method.equals("getupdates")) {
            // This stub serves getUpdates even while a webhook is set, where Telegram refuses with
            // 409 Conflict. A negative offset is not counted from the end of the queue as Telegram
            // counts it, and limit is not held to Telegram's range of 1 to 100.
            return getUpdates(bot, p);
        }
        synchronized (bot) {
            switch (method) {
                case "getme":
                    return bot.user();
                case "deletewebhook":
                    // The drop_pending_updates parameter is ignored, so queued updates stay;
                    // Telegram clears them when it is true.
                    bot.webhookUrl = null;
                    return true;
                case "setwebhook":
                    // Any URL is stored, plain http included, while Telegram accepts only HTTPS
                    // webhook URLs.
                    bot.webhookUrl = text(p, "url");
                    return true;
                case "getwebhookinfo": {
                    ObjectNode info = JSON.createObjectNode();
                    info.put("url", bot.webhookUrl == null ? "" : bot.webhookUrl);
                    info.put("has_custom_certificate", false);
                    info.put("pending_update_count", bot.updates.size());
                    return info;
                }
                case "sendmessage":
                    return send(bot, p, "message");
                case "sendphoto":
                    return send(bot, p, "photo");
                case "sendanimation":
                    return send(bot, p, "animation");
                case "senddice":
                    return send(bot, p, "dice");
                case "copymessage": {
                    Chat from = bot.chat(p.path("from_chat_id").asLong());
                    ObjectNode original = from.messages.get(p.path("message_id").asLong());
                    if (original == null) {
                        throw new IllegalArgumentException("message to copy not found");
                    }
                    ObjectNode copy = original.deepCopy();
                    copy.remove("message_id");
                    copy.remove("chat");
                    Chat to = bot.chat(p.path("chat_id").asLong());
                    ObjectNode sent = store(bot, to, copy, "copy");
                    return JSON.createObjectNode().put("message_id", sent.get("message_id").asLong());
                }
                case "editmessagetext":
                case "editmessagecaption":
                case "editmessagereplymarkup":
                    return edit(bot, method, p);
                case "deletemessage": {
                    Chat chat = bot.chat(p.path("chat_id").asLong());
                    ObjectNode gone = chat.messages.remove(p.path("message_id").asLong());
                    if (gone == null) {
                        throw new IllegalArgumentException("message to delete not found");
                    }
                    chat.log.addObject().put("kind", "delete").put("message_id", p.path("message_id").asLong());
                    return true;
                }
                case "answercallbackquery": {
                    Long chatId = bot.callbackChats.get(text(p, "callback_query_id"));
                    if (chatId == null) {
                        throw new IllegalArgumentException("query is too old or query ID is invalid");
                    }
                    ObjectNode entry = bot.chat(chatId).log.addObject();
                    entry.put("kind", "callback_answer");
                    entry.put("callback_query_id", text(p, "callback_query_id"));
                    entry.put("text", text(p, "text"));
                    entry.put("show_alert", p.path("show_alert").asBoolean(false));
                    return true;
                }
                case "exportchatinvitelink":
                    // Gives the same link for a chat on every call, while Telegram creates a new
                    // primary invite link each time.
                    return "https://t.me/+stub" + Math.abs(p.path("chat_id").asLong());
                case "getuserprofilephotos": // the stand-in's users have no profile photos
                    return JSON.createObjectNode().put("total_count", 0).set("photos", JSON.createArrayNode());
                default:
                    // An unknown method gets 400 here; Telegram answers an unknown method with 404
                    // Not Found.
                    throw new IllegalArgumentException("method " + method + " is not known to the stand-in");
            }
        }
    }

    private static String text(JsonNode p, String field) {
        JsonNode node = p.get(field);
        return node == null || node.isNull() ? null : node.asText();
    }

    /** A reply_markup given as a JSON string (forms) or as an object (JSON bodies). */
    private static JsonNode markup(JsonNode p) throws IOException {
        JsonNode markup = p.get("reply_markup");
        if (markup != null && markup.isTextual()) {
            return JSON.readTree(markup.asText());
        }
        return markup;
    }

    private ObjectNode send(Bot bot, ObjectNode p, String kind) throws IOException {
        if (!p.hasNonNull("chat_id")) {
            throw new IllegalArgumentException("chat_id is empty");
        }
        Chat chat = bot.chat(p.get("chat_id").asLong());
        ObjectNode message = JSON.createObjectNode();
        switch (kind) {
            case "message":
                // Telegram's 4096-character limit on message text is not checked.
                if (text(p, "text") == null || text(p, "text").isEmpty()) {
                    throw new IllegalArgumentException("message text is empty");
                }
                message.put("text", text(p, "text"));
                break;
            case "dice": {
                String emoji = p.hasNonNull("emoji") ? text(p, "emoji") : "🎲";
                int faces = emoji.equals("🎰") ? 64 : (emoji.equals("🏀") || emoji.equals("⚽")) ? 5 : 6;
                message.set("dice", JSON.createObjectNode().put("emoji", emoji)
                        .put("value", ThreadLocalRandom.current().nextInt(1, faces + 1)));
                break;
            }
            default: {
                JsonNode file = p.get(kind);
                if (file != null && file.isTextual() && file.asText().startsWith("attach://")) {
                    file = p.get(file.asText().substring("attach://".length())); // the part of that name
                }
                ObjectNode media = JSON.createObjectNode();
                String fileId = kind + "-" + chat.id + "-" + chat.nextMessageId;
                media.put("file_id", file != null && file.isTextual() ? file.asText() : fileId);
                media.put("file_unique_id", fileId);
                media.put("file_size", file != null && file.isObject() ? file.path("size").asInt() : 0);
                // Telegram returns several PhotoSize entries with real dimensions, while this stub
                // returns one with width and height 0.
                if (kind.equals("photo")) {
                    media.put("width", 0);
                    media.put("height", 0);
                    message.set("photo", JSON.createArrayNode().add(media));
                } else {
                    media.put("width", 0).put("height", 0).put("duration", 0);
                    message.set("animation", media);
                }
                if (text(p, "caption") != null) {
                    message.put("caption", text(p, "caption"));
                }
            }
        }
        if (p.hasNonNull("parse_mode")) {
            // Telegram's Message has no parse_mode field and gives formatting as entities, but
            // this stub stores parse_mode on the message and returns it.
            message.put("parse_mode", text(p, "parse_mode"));
        }
        if (p.hasNonNull("reply_to_message_id")) {
            ObjectNode replied = chat.messages.get(p.get("reply_to_message_id").asLong());
            // A reply to a message the stub does not hold is sent without reply_to_message, where
            // Telegram rejects it unless sending without the reply is allowed.
            if (replied != null) {
                message.set("reply_to_message", replied.deepCopy());
            }
        }
        JsonNode markup = markup(p);
        if (markup != null && !markup.isNull()) {
            message.set("reply_markup", markup);
        }
        return store(bot, chat, message, kind);
    }

    /** Gives the message its id, sender, chat and date, keeps it and writes it to the chat's log. */
    private ObjectNode store(Bot bot, Chat chat, ObjectNode message, String kind) {
        message.put("message_id", chat.nextMessageId++);
        message.set("from", bot.user());
        message.set("chat", chat.node());
        message.put("date", System.currentTimeMillis() / 1000);
        chat.messages.put(message.get("message_id").asLong(), message);
        ObjectNode entry = chat.log.addObject();
        entry.put("kind", kind);
        entry.put("message_id", message.get("message_id").asLong());
        copy(message, entry);
        return message;
    }

    private static void copy(ObjectNode message, ObjectNode entry) {
        for (String field : new String[]{"text", "caption", "parse_mode", "reply_markup", "dice"}) {
            if (message.has(field)) {
                entry.set(field, message.get(field));
            }
        }
        if (message.has("photo")) {
            entry.put("photo_size", message.get("photo").get(0).path("file_size").asInt());
        }
        if (message.has("animation")) {
            entry.put("animation_size", message.get("animation").path("file_size").asInt());
        }
    }

    private Object edit(Bot bot, String method, ObjectNode p) throws IOException {
        if (p.hasNonNull("inline_message_id")) {
            // Edits of inline messages change nothing here and only return true.
            return true;
        }
        Chat chat = bot.chat(p.path("chat_id").asLong());
        ObjectNode message = chat.messages.get(p.path("message_id").asLong());
        if (message == null) {
            throw new IllegalArgumentException("message to edit not found");
        }
        if (method.equals("editmessagetext")) {
            // Telegram rejects an edit that leaves the message unchanged with "message is not
            // modified"; this stub applies it anyway.
            message.put("text", text(p, "text"));
        } else if (method.equals("editmessagecaption")) {
            message.put("caption", text(p, "caption"));
        }
        if (p.hasNonNull("parse_mode")) {
            message.put("parse_mode", text(p, "parse_mode"));
        }
        JsonNode markup = markup(p);
        if (markup != null && !markup.isNull()) {
            message.set("reply_markup", markup);
        } else if (!method.equals("editmessagecaption")) {
            message.remove("reply_markup");
        }
        ObjectNode entry = chat.log.addObject();
        entry.put("kind", "edit");
        entry.put("message_id", message.get("message_id").asLong());
        copy(message, entry);
        return message;
    }

    private Object getUpdates(Bot bot, ObjectNode p) throws InterruptedException {
        long offset = p.path("offset").asLong(0);
        int limit = p.path("limit").asInt(100);
        long deadline = System.currentTimeMillis() + Math.min(p.path("timeout").asLong(0), 50) * 1000;
        synchronized (bot) {
            while (true) {
                bot.updates.removeIf(update -> update.get("update_id").asLong() < offset);
                if (!bot.updates.isEmpty() || System.currentTimeMillis() >= deadline) {
                    ArrayNode result = JSON.createArrayNode();
                    bot.updates.stream().limit(limit).forEach(result::add);
                    return result;
                }
                bot.wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
        }
    }

    /** Queues an update for the bot, or, with a webhook set, posts it there and runs what it answers. */
    private void deliver(Bot bot, ObjectNode update) throws IOException, InterruptedException {
        String webhook;
        synchronized (bot) {
            update.put("update_id", bot.nextUpdateId++);
            webhook = bot.webhookUrl;
            if (webhook == null) {
                bot.updates.add(update);
                bot.notifyAll();
                return;
            }
        }
        HttpURLConnection connection = (HttpURLConnection) URI.create(webhook).toURL().openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(JSON.writeValueAsBytes(update));
        }
        if (connection.getResponseCode() / 100 != 2) {
            // Telegram retries a failed webhook delivery later, but this stub throws, and the
            // update is not queued.
            throw new IOException("webhook answered " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            byte[] answer = in.readAllBytes();
            JsonNode method = answer.length == 0 ? null : JSON.readTree(answer);
            if (method != null && method.hasNonNull("method")) {
                call(bot, method.get("method").asText(), (ObjectNode) method);
            }
        }
    }

    private static ObjectNode user(JsonNode request) {
        ObjectNode user = JSON.createObjectNode();
        user.put("id", request.path("user_id").asLong());
        user.put("is_bot", false);
        user.put("first_name", request.path("first_name").asText("user" + request.path("user_id").asLong()));
        if (request.hasNonNull("username")) {
            user.put("username", request.get("username").asText());
        }
        return user;
    }

    private JsonNode userMessage(Bot bot, JsonNode request) throws IOException, InterruptedException {
        ObjectNode update = JSON.createObjectNode();
        synchronized (bot) {
            Chat chat = bot.chat(request.path("chat_id").asLong());
            chat.type = request.path("chat_type").asText(chat.id > 0 ? "private" : "supergroup");
            if (request.hasNonNull("chat_title")) {
                chat.title = request.get("chat_title").asText();
            }
            ObjectNode message = update.putObject("message");
            message.put("message_id", chat.nextMessageId++);
            message.set("from", user(request));
            message.set("chat", chat.node());
            message.put("date", System.currentTimeMillis() / 1000);
            if (request.hasNonNull("text")) {
                String text = request.get("text").asText();
                message.put("text", text);
                if (text.startsWith("/")) {
                    int end = text.indexOf(' ');
                    message.putArray("entities").addObject().put("type", "bot_command")
                            .put("offset", 0).put("length", end < 0 ? text.length() : end);
                }
            }
            if (request.hasNonNull("reply_to_message_id")) {
                ObjectNode replied = chat.messages.get(request.get("reply_to_message_id").asLong());
                if (replied == null) {
                    throw new IllegalArgumentException("no message " + request.get("reply_to_message_id"));
                }
                message.set("reply_to_message", replied.deepCopy());
            }
            if (request.has("extra")) {
                message.setAll((ObjectNode) request.get("extra"));
            }
            chat.messages.put(message.get("message_id").asLong(), message.deepCopy());
        }
        deliver(bot, update);
        return update;
    }

    private JsonNode press(Bot bot, JsonNode request) throws IOException, InterruptedException {
        ObjectNode update = JSON.createObjectNode();
        synchronized (bot) {
            Chat chat = bot.chat(request.path("chat_id").asLong());
            ObjectNode message = chat.messages.get(request.path("message_id").asLong());
            String data = request.path("data").asText();
            boolean found = false;
            if (message != null) {
                for (JsonNode row : message.path("reply_markup").path("inline_keyboard")) {
                    for (JsonNode button : row) {
                        found |= data.equals(button.path("callback_data").asText(null));
                    }
                }
            }
            if (!found) {
                return null;
            }
            String id = String.valueOf(callbackIds.getAndIncrement());
            bot.callbackChats.put(id, chat.id);
            ObjectNode query = update.putObject("callback_query");
            query.put("id", id);
            query.set("from", user(request));
            query.set("message", message.deepCopy());
            query.put("chat_instance", String.valueOf(chat.id));
            query.put("data", data);
        }
        deliver(bot, update);
        return update;
    }
}
