/*
 * Stand-in for the QA server that the SDK signs in to and sends reports to. It is not the real
 * server: it knows one app key and the users of a text file ("<email> <password>" a line), and
 * computes every answer from the request:
 *   GET  /identify?appKey&deviceId                        the users' e-mails, one a line
 *   GET  /login?appKey&deviceId&email[&password]&version  the name of a LoginResult
 *   POST /report?appKey&deviceId&email&rating             body: the description; kept and printed
 * Run alone: java stubs/qaserver/QaServer.java <port> <appKey> <users file>
 */
package qaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class QaServer {

    static final String ANONYMOUS_EMAIL = "anonymous@login.example";

    private final String appKey;
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final HttpServer server;

    /** The reports received: each one's query parameters, and its body under "description". */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

    public QaServer(int port, String appKey, Path usersFile) throws IOException {
        this.appKey = appKey;
        for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+", 2);
            if (fields.length == 2) {
                passwords.put(fields[0], fields[1]);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        boolean knownApp = appKey.equals(query.get("appKey"));
        String answer;
        switch (exchange.getRequestURI().getPath()) {
            case "/identify":
                answer = knownApp ? String.join("\n", passwords.keySet()) : "";
                break;
            case "/login":
                answer = login(knownApp, query.get("email"), query.get("password"));
                break;
            case "/report":
                query.put("description", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reports.add(query);
                System.out.println("Report: " + query);
                answer = "";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String login(boolean knownApp, String email, String password) {
        if (!knownApp) {
            return "CANT_RUN";
        }
        boolean success = password == null
                ? passwords.containsKey(email) || ANONYMOUS_EMAIL.equals(email)
                : password.equals(passwords.get(email));
        return success ? "SUCCESS" : "BAD_CREDENTIALS";
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/qaserver/QaServer.java <port> <appKey> <users file>");
            System.exit(2);
        }
        QaServer server = new QaServer(Integer.parseInt(args[0]), args[1], Paths.get(args[2]));
        System.out.println("QA server stand-in on " + server.url());
    }
}
