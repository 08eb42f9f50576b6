/*
 * Stand-in for the test-log server (UrlConfig.URL_TEST_LOG) and the operation server
 * (UrlConfig.URL_REQ_ADOPERATION): one small HTTP server on a free loopback port. It keeps and prints
 * each test-log POST, and answers the params request with {"show":0} for the packages it was told to
 * pause and {"show":1} for the others.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {
    private static final PrintStream OUT = new PrintStream(System.out, true, StandardCharsets.UTF_8);

    private final HttpServer server;
    private final List<String> testLogs = new CopyOnWriteArrayList<>();
    private final Set<String> paused = ConcurrentHashMap.newKeySet();

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/Log/GameTestLog", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                testLogs.add(body);
                OUT.println("test-log server received: " + body);
                answer(exchange, "{\"code\":0}");
            }
        });
        server.createContext("/notify/params", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                String packageName = query != null && query.startsWith("package=") ? query.substring(8) : "";
                answer(exchange, paused.contains(packageName) ? "{\"show\":0}" : "{\"show\":1}");
            }
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** For UrlConfig.URL_TEST_LOG. */
    public String testLogUrl() {
        return base() + "/Log/GameTestLog";
    }

    /** For UrlConfig.URL_REQ_ADOPERATION. */
    public String operationUrl() {
        return base() + "/notify/params";
    }

    /** The operation server answers {"show":0} for this package from now on. */
    public void pause(String packageName) {
        paused.add(packageName);
    }

    /** Each test-log body received so far. */
    public List<String> testLogs() {
        return testLogs;
    }

    public void stop() {
        server.stop(0);
    }
}
