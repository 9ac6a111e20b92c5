/*
 * Stand-in for the app's backend, which can't be had here. It serves on 127.0.0.1 the six POST
 * endpoints that Account calls, reading URL-encoded form bodies and answering one line each from
 * its own state, and prints each request that it serves.
 * Start: java stubs/Backend.java PORT USER:PASSWORD [USER:PASSWORD ...]
 * User ids are 1, 2, ... in the order the accounts are given. The bot side, which is not here,
 * sets a pending verification with a POST of verificationPopup=one to updateVerificationStatus.php.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> userIds = new HashMap<>();
    /** User ids whose phone is registered for verification pop-ups. */
    public final Set<String> registered = ConcurrentHashMap.newKeySet();
    /** Each user id's verificationPopup value. */
    public final Map<String, String> verificationPopups = new ConcurrentHashMap<>();
    public final HttpServer server;

    public Backend(int port, String... accounts) throws IOException {
        for (String account : accounts) {
            String[] parts = account.split(":", 2);
            passwords.put(parts[0], parts[1]);
            userIds.put(parts[0], String.valueOf(userIds.size() + 1));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Backend at http://127.0.0.1:" + backend.server.getAddress().getPort() + "/");
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String path = exchange.getRequestURI().getPath();
        String reply = reply(path.substring(path.lastIndexOf('/') + 1), form);
        System.out.println(path + " " + form + " -> " + reply);
        byte[] out = (reply == null ? "Not found" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private String reply(String endpoint, Map<String, String> form) {
        String username = form.getOrDefault("username", "");
        String userId = form.getOrDefault("userId", "");
        boolean loggedIn = passwords.containsKey(username) && passwords.get(username).equals(form.get("pw"));
        switch (endpoint) {
            case "login.php":
                return loggedIn ? "success" : "Wrong username or password";
            case "checkId.php":
                return userIds.getOrDefault(username, "Unknown username");
            case "checkRocPhoneRegistration.php":
                return registered.contains(userId) ? "Registered" : "Not registered";
            case "registerPhoneForRocVerify.php":
                registered.add(userId);
                return "Registered";
            case "updateVerificationStatus.php":
                verificationPopups.put(userId, form.getOrDefault("verificationPopup", ""));
                return "Updated";
            case "checkVerifyPopup.php":
                if (!loggedIn) {
                    return "Wrong username or password";
                }
                String popup = verificationPopups.get(userIds.get(username));
                return popup != null && !popup.isEmpty() && !popup.equals("zero") ? "need verify" : "no need";
            default:
                return null;
        }
    }
}
