/*
 * Stand-in for the app's API server, which can't be had here. It keeps client users and device
 * keys in memory and answers the three calls that SwingCommonClient makes.
 * Runs on its own: java stubs/SwingApiServer.java <port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SwingApiServer {
    private static class User {
        final int dbId;
        final String name;
        final String password;

        User(int dbId, String name, String password) {
            this.dbId = dbId;
            this.name = name;
            this.password = password;
        }
    }

    private final Map<String, User> users = new HashMap<>();
    private int lastDbId;
    /** The form of the last update-device-key call, under its uuid. */
    public final Map<String, Map<String, String>> deviceKeys = new ConcurrentHashMap<>();
    private final HttpServer server;

    public SwingApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/user/join-client-user", exchange -> reply(exchange, join(form(exchange))));
        server.createContext("/user/login-client-user", exchange -> reply(exchange, login(form(exchange))));
        server.createContext("/common/update-device-key", exchange -> reply(exchange, updateDeviceKey(form(exchange))));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String join(Map<String, String> form) {
        String id = form.get("user_string_id");
        if (users.containsKey(id)) {
            return "{\"success\":false,\"errorCode\":\"EXIST_USER_ID\"}";
        }
        users.put(id, new User(++lastDbId, form.get("user_name"), form.get("password")));
        return "{\"success\":true}";
    }

    private synchronized String login(Map<String, String> form) {
        String id = form.get("user_string_id");
        User user = users.get(id);
        if (user == null || !user.password.equals(form.get("password"))) {
            return "{\"success\":false}";
        }
        return "{\"success\":true,\"user_info\":{\"userDbId\":" + user.dbId + ",\"userStringId\":" + quote(id)
                + ",\"userName\":" + quote(user.name) + "}}";
    }

    private String updateDeviceKey(Map<String, String> form) {
        deviceKeys.put(form.get("uuid"), form);
        System.out.println("device key: uuid=" + form.get("uuid") + " token=" + form.get("token")
                + " user_db_id=" + form.get("user_db_id"));
        return "{\"success\":true}";
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String quote(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        SwingApiServer server = new SwingApiServer(Integer.parseInt(args[0]));
        System.out.println("API server stand-in on http://localhost:" + server.port());
    }
}
