// Stand-in for the app's back-end server: one HTTP request as a handler sees it (method, path under the
// application path, query, body, the signed-in user) and the ways to answer it.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public final class Call {

    /** A handler throws this to answer with an error status; the description goes out as the app's error body. */
    public static final class Failure extends RuntimeException {
        final int _status;
        final boolean _withErrorBody;

        public Failure(int status, String description) {
            this(status, description, true);
        }

        /** withErrorBody false answers plain text, so the app falls back to its own message for the status. */
        public Failure(int status, String description, boolean withErrorBody) {
            super(description);
            _status = status;
            _withErrorBody = withErrorBody;
        }
    }

    static final ObjectMapper JSON = new ObjectMapper();

    private final HttpExchange _exchange;
    private final String _path;
    private final Map<String, String> _query = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> _pathParams = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private String _body;
    private byte[] _bytes;
    private boolean _answered;

    /** Set before the handler runs when its route needs a token. */
    DataStore.User _user;
    Tokens.Session _session;

    Call(HttpExchange exchange, String path) {
        _exchange = exchange;
        _path = path;
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null)
            parse(rawQuery, _query);
    }

    /** Puts the pairs of URL-encoded text (a query or a form body) into the map. */
    private static Map<String, String> parse(String raw, Map<String, String> into) {
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.put(key, value);
        }
        return into;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    public String method() { return _exchange.getRequestMethod(); }

    /** The path below the application path, without the leading slash. */
    public String path() { return _path; }

    /** Query parameter by name, any case; null when absent. */
    public String query(String name) { return _query.get(name); }

    /** The value of a {name} segment of the route's path. */
    public String pathParam(String name) { return _pathParams.get(name); }

    void setPathParam(String name, String value) { _pathParams.put(name, value); }

    public String header(String name) { return _exchange.getRequestHeaders().getFirst(name); }

    /** Every request header by name (any case). */
    public Map<String, java.util.List<String>> headers() { return _exchange.getRequestHeaders(); }

    /** The user whose token came with the request (routes that need a token only). */
    public DataStore.User user() { return _user; }

    public Tokens.Session session() { return _session; }

    public String body() throws IOException {
        if (_body == null)
            _body = new String(bodyBytes(), StandardCharsets.UTF_8);
        return _body;
    }

    /** The URL-encoded form body's fields. */
    public Map<String, String> form() throws IOException {
        return parse(body(), new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
    }

    /** The body as it came (uploads). */
    public byte[] bodyBytes() throws IOException {
        if (_bytes == null) {
            try (InputStream in = _exchange.getRequestBody()) {
                _bytes = in.readAllBytes();
            }
        }
        return _bytes;
    }

    /** The body as a JSON object; 400 when it is not one. */
    public JsonNode bodyJson() throws IOException {
        String body = body();
        try {
            JsonNode node = JSON.readTree(body);
            if (node != null && node.isObject())
                return node;
        } catch (IOException e) {
            // answered below
        }
        throw new Failure(400, "The request body must be a JSON object.");
    }

    /** A text member of the body, or null when missing or null. */
    public static String text(JsonNode node, String name) {
        JsonNode value = node.get(name);
        return value == null || value.isNull() ? null : value.asText();
    }

    public void json(int status, Object value) throws IOException {
        send(status, "application/json; charset=utf-8", JSON.writeValueAsBytes(value));
    }

    public void text(int status, String text) throws IOException {
        send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public void noContent() throws IOException {
        send(204, null, new byte[0]);
    }

    /** 302 to the given address. */
    public void redirect(String location) throws IOException {
        _exchange.getResponseHeaders().set("Location", location);
        send(302, null, new byte[0]);
    }

    /** A header of the answer (set before answering). */
    void setResponseHeader(String name, String value) {
        _exchange.getResponseHeaders().set(name, value);
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        if (_answered)
            throw new IllegalStateException("Already answered: " + _path);
        _answered = true;
        if (contentType != null)
            _exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean noBody = bytes.length == 0 || status == 204 || "HEAD".equals(method());
        _exchange.sendResponseHeaders(status, noBody ? -1 : bytes.length);
        if (!noBody) {
            try (OutputStream out = _exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        _exchange.close();
    }

    boolean answered() { return _answered; }
}
