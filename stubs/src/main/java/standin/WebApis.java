// Stand-ins for the web APIs the plug-in calls (none can be reached here): the Telegram Bot API, the Discord
// REST API, the Mojang profile API and the country look-up, served over HTTPS on 127.0.0.1:443. The start
// script points their host names at this machine (a hosts file) and trusts the certificate it made for them.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.bukkit.configuration.file.YamlConfiguration;

final class WebApis {
    /** Telegram updates not yet confirmed by an offset, oldest first. */
    private static final List<JsonObject> updates = new ArrayList<>();
    private static final AtomicLong updateIds = new AtomicLong(1);
    /** The buttons of the last message with buttons sent to each chat. */
    private static final Map<String, JsonArray> lastButtons = new ConcurrentHashMap<>();
    private static final Map<String, String> discordChannels = new ConcurrentHashMap<>();
    /** Paid Minecraft names (lower case) and their profiles. */
    private static final Map<String, JsonObject> mojang = new ConcurrentHashMap<>();
    private static final Map<String, String> countries = new ConcurrentHashMap<>();

    private WebApis() {}

    static void start(StandIn server) {
        String keystore = System.getProperty("standin.keystore");
        if (keystore == null) return;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keystore)) { ks.load(in, "changeit".toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "Web API stand-in"); t.setDaemon(true); return t; }));
            https.createContext("/", WebApis::handle);
            https.start();
            server.log("Web API stand-ins (Telegram, Discord, Mojang, country look-up) listening on 127.0.0.1:443");
        } catch (Exception e) {
            server.log("Web API stand-ins could not start: " + e);
        }
    }

    /** The plug-in's setting, read at each request as the real services know their own bot's token. */
    private static String configured(String path) {
        return YamlConfiguration.loadConfiguration(new File("plugins/PelvaVel/config.yml")).getString(path, "");
    }

    private static void handle(HttpExchange ex) {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (host) {
                case "api.telegram.org" -> telegram(ex, path, body);
                case "discord.com" -> discord(ex, path, body);
                case "api.mojang.com" -> {
                    // Only the last path segment is read, so any path on this host is treated as a
                    // name look-up, unlike the Mojang API, which serves separate endpoints under
                    // different paths.
                    JsonObject profile = mojang.get(path.substring(path.lastIndexOf('/') + 1).toLowerCase());
                    if (profile == null) reply(ex, 404, error("NOT_FOUND"));
                    else reply(ex, 200, profile);
                }
                case "api.country.is" -> {
                    String ip = path.substring(1);
                    // Only addresses entered at the console are known and any other gives 404,
                    // whereas the public country look-up service answers for public addresses in
                    // general.
                    String country = countries.get(ip);
                    if (country == null) reply(ex, 404, error("not found"));
                    else reply(ex, 200, json("ip", ip, "country", country));
                }
                default -> reply(ex, 404, error("unknown host " + host));
            }
        } catch (Exception e) {
            try { reply(ex, 500, error(e.toString())); } catch (Exception ignored) {}
        }
    }

    private static void telegram(HttpExchange ex, String path, String body) throws Exception {
        String[] parts = path.split("/");
        String token = configured("two-factor.telegram.bot-token");
        if (parts.length < 3 || token.isEmpty() || !parts[1].equals("bot" + token)) {
            reply(ex, 401, json("ok", false, "error_code", 401, "description", "Unauthorized"));
            return;
        }
        JsonObject in = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        switch (parts[2]) {
            case "getUpdates" -> {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                long offset = Long.parseLong(q.getOrDefault("offset", "0"));
                long end = System.currentTimeMillis() + Long.parseLong(q.getOrDefault("timeout", "0")) * 1000;
                JsonArray result = new JsonArray();
                synchronized (updates) {
                    updates.removeIf(u -> u.get("update_id").getAsLong() < offset);
                    while (updates.isEmpty() && System.currentTimeMillis() < end) updates.wait(Math.max(1, end - System.currentTimeMillis()));
                    // The limit parameter is ignored, so every pending update comes back in one
                    // reply, unlike the Bot API, which returns at most 100 by default.
                    updates.forEach(result::add);
                }
                reply(ex, 200, json("ok", true, "result", result));
            }
            case "sendMessage" -> {
                String chat = in.get("chat_id").getAsString();
                StringBuilder line = new StringBuilder("[telegram -> " + chat + "] " + in.get("text").getAsString());
                if (in.has("reply_markup")) {
                    JsonArray buttons = new JsonArray();
                    for (JsonElement row : in.getAsJsonObject("reply_markup").getAsJsonArray("inline_keyboard"))
                        buttons.addAll(row.getAsJsonArray());
                    lastButtons.put(chat, buttons);
                    for (JsonElement b : buttons)
                        line.append(" [").append(b.getAsJsonObject().get("text").getAsString()).append('=')
                            .append(b.getAsJsonObject().get("callback_data").getAsString()).append(']');
                }
                System.out.println(line);
                // The result carries only message_id and chat.id, while the Bot API returns a full
                // Message object that also includes the date, text and sender.
                reply(ex, 200, json("ok", true, "result", json("message_id", updateIds.incrementAndGet(), "chat", json("id", Long.parseLong(chat)))));
            }
            case "answerCallbackQuery" -> {
                System.out.println("[telegram callback " + in.get("callback_query_id").getAsString() + "] "
                    + (in.has("text") ? in.get("text").getAsString() : ""));
                reply(ex, 200, json("ok", true, "result", true));
            }
            default -> reply(ex, 404, json("ok", false, "error_code", 404, "description", "Not Found"));
        }
    }

    private static void discord(HttpExchange ex, String path, String body) throws Exception {
        String token = configured("two-factor.discord.bot-token");
        if (token.isEmpty() || !("Bot " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 401, json("message", "401: Unauthorized", "code", 0));
            return;
        }
        JsonObject in = JsonParser.parseString(body).getAsJsonObject();
        if (path.equals("/api/v10/users/@me/channels")) {
            String user = in.get("recipient_id").getAsString();
            // Each call makes a new channel id, even for a recipient already seen, unlike Discord,
            // which returns the existing direct-message channel for that user.
            String channel = String.valueOf(900_000_000_000_000_000L + discordChannels.size());
            discordChannels.put(channel, user);
            reply(ex, 200, json("id", channel, "type", 1));
        } else if (path.matches("/api/v10/channels/\\d+/messages") && discordChannels.containsKey(path.split("/")[4])) {
            System.out.println("[discord -> " + discordChannels.get(path.split("/")[4]) + "] " + in.get("content").getAsString());
            // Only id and content come back, where Discord returns a full message object with
            // author, channel_id and timestamp.
            reply(ex, 200, json("id", String.valueOf(updateIds.incrementAndGet()), "content", in.get("content").getAsString()));
        } else {
            reply(ex, 404, json("message", "Unknown Channel", "code", 10003));
        }
    }

    /** The console lines of these stand-ins; false for any other line. */
    static boolean step(String[] a) {
        switch (a[0]) {
            case "tg" -> addUpdate(json("message", json("message_id", updateIds.incrementAndGet(),
                "chat", json("id", Long.parseLong(a[1])), "text", a.length > 2 ? a[2] : "")));
            case "tgpress" -> {
                JsonArray buttons = lastButtons.get(a[1]);
                int n = Integer.parseInt(a[2]);
                if (buttons == null || n < 1 || n > buttons.size()) {
                    System.out.println("[telegram] chat " + a[1] + " has no button " + n);
                    return true;
                }
                addUpdate(json("callback_query", json("id", "cb" + updateIds.incrementAndGet(),
                    "data", buttons.get(n - 1).getAsJsonObject().get("callback_data").getAsString(),
                    "message", json("chat", json("id", Long.parseLong(a[1]))))));
            }
            case "mojang" -> {
                // The profile API gives the id without dashes.
                String id = (a.length > 2 ? a[2].trim() : java.util.UUID.randomUUID().toString()).replace("-", "");
                mojang.put(a[1].toLowerCase(), json("id", id, "name", a[1]));
            }
            case "country" -> countries.put(a[1], a[2].trim().toUpperCase());
            default -> { return false; }
        }
        return true;
    }

    private static void addUpdate(JsonObject update) {
        update.addProperty("update_id", updateIds.incrementAndGet());
        synchronized (updates) {
            updates.add(update);
            updates.notifyAll();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new ConcurrentHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), java.net.URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** An object from alternating names and values. */
    private static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            String k = (String) pairs[i];
            if (v instanceof JsonElement e) o.add(k, e);
            else if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean b) o.addProperty(k, b);
            else o.addProperty(k, String.valueOf(v));
        }
        return o;
    }

    private static JsonObject error(String message) { return json("error", message); }

    private static void reply(HttpExchange ex, int code, JsonObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
