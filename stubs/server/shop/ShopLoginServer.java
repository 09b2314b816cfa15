/*
 * Stand-in for the shop's sign-in and purchase service, which can't be had here. It answers
 * unpaid: every login is an unknown user (401), except the accounts that a caller in the same
 * process adds with addAccount, as the tests do. A POST of the form fields username and password
 * to /login answers such an account with 200 and its purchases as JSON.
 *
 * Start: java stubs/server/shop/ShopLoginServer.java [port]   (8089 is the app's auth_server_url)
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ShopLoginServer {

    private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();
    private static final Map<String, String> PURCHASES = new ConcurrentHashMap<>();

    private final HttpServer server;

    private ShopLoginServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/login", this::handleLogin);
        server.start();
    }

    public static ShopLoginServer start(int port) throws IOException {
        return new ShopLoginServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Adds an account with purchased modules (ids as in the app) and Jahrgaenge ("2021").
     */
    public static void addAccount(String username, String password, List<String> modules,
                                  List<String> jahrgaengeLeitgedanken, List<String> jahrgaengeUnsereFamilie) {
        PASSWORDS.put(username, password);
        PURCHASES.put(username, "{\"modules\":" + jsonArray(modules)
                + ",\"jahrgaengeLeitgedanken\":" + jsonArray(jahrgaengeLeitgedanken)
                + ",\"jahrgaengeUnsereFamilie\":" + jsonArray(jahrgaengeUnsereFamilie) + "}");
    }

    private void handleLogin(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "");
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        String username = form.get("username");
        String password = PASSWORDS.get(username == null ? "" : username);
        if (password != null && password.equals(form.get("password"))) {
            answer(exchange, 200, PURCHASES.get(username));
        } else {
            answer(exchange, 401, "");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String jsonArray(List<String> values) {
        StringBuilder sb = new StringBuilder("[");
        for (String value : values) {
            if (sb.length() > 1) sb.append(',');
            sb.append('"').append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return sb.append(']').toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("Shop login stand-in on http://localhost:" + port + "/login (no accounts: every login is unknown)");
    }
}
