// Stand-in for the vendor's API server, on this machine: checks logins against the users it is
// given, answers the user's id and a session cookie, and stores each uploaded report as a file.
// Usage: java stubs/ApiServer.java PORT REPORTS_FOLDER LOGIN:PASSWORD:ID...
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    public static void main(String[] args) throws IOException {
        Map<String, String[]> users = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] user = args[i].split(":", 3);
            users.put(user[0], user);
        }
        Path folder = Files.createDirectories(Path.of(args[1]));
        Map<String, String> sessions = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/login", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String[] user = users.get(field(body, "username"));
            if (user == null || !user[1].equals(field(body, "password"))) {
                answer(exchange, 401, "");
                return;
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, user[2]);
            exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
            answer(exchange, 200, "{\"id\":" + user[2] + "}");
        });
        // POST /users/{id}/reports, with the session of that user
        server.createContext("/users/", exchange -> {
            String id = exchange.getRequestURI().getPath().split("/")[2];
            String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
            if (!id.equals(sessions.get(cookie.replaceFirst("^SESSION=", "")))) {
                answer(exchange, 401, "");
                return;
            }
            Path file = Files.createTempFile(folder, "report-" + id + "-", ".json");
            Files.write(file, exchange.getRequestBody().readAllBytes());
            answer(exchange, 200, "{\"databaseMessage\":\"Stored as " + file.getFileName() + "\"}");
        });
        server.start();
        System.out.println("Listening on http://localhost:" + args[0]);
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
