// Stand-in for the JalvaTo event server: it keeps the events POSTed to it, on 127.0.0.1.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EventServer implements AutoCloseable {
    private static final Pattern EVENT_PATH = Pattern.compile("/api/v2/apps/[^/]+/events/mobile-app/\\d+");

    public static class Event {
        public final String path;
        public final JSONObject body;

        Event(String path, JSONObject body) {
            this.path = path;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Event> events = new ArrayList<>();

    public EventServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<Event> events() {
        return new ArrayList<>(events);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod()) || !EVENT_PATH.matcher(path).matches()) {
            answer(exchange, 404, "{}");
            return;
        }
        try {
            JSONObject event = new JSONObject(body);
            int id;
            synchronized (this) {
                events.add(new Event(path, event));
                id = events.size();
            }
            answer(exchange, 200, "{\"resource\": {\"id\": " + id + "}}");
        } catch (JSONException ex) {
            answer(exchange, 400, "{}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
