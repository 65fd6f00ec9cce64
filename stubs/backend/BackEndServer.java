// Stand-in for the app's back-end server: a small HTTP server on 127.0.0.1 that serves the REST paths the
// app calls, under the client's application path, from the data in DataStore. Handlers are grouped by
// area (LoginHandlers, PreloadHandlers, DashboardHandlers, RecordHandlers, MapHandlers, DocumentHandlers,
// OfflineHandlers) and register their paths in route().
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackEndServer {

    /** Answers one request; see Call for reading it and answering. */
    public interface Handler {
        void handle(Call call) throws Exception;
    }

    /** Application path when the system property stub.appPath is not set (the client's default). */
    public static final String DEFAULT_APPLICATION_PATH = "SolrerixMobileServer";
    public static final String TOKEN_HEADER = "SolrerixAuthorization";

    private static final class Route {
        final String _method;
        final boolean _fromRoot;
        final String[] _segments;
        final boolean _needsToken;
        final Handler _handler;

        Route(String method, String path, boolean needsToken, Handler handler) {
            _method = method;
            _fromRoot = path.startsWith("/");
            _segments = segments(path);
            _needsToken = needsToken;
            _handler = handler;
        }

        int literals() {
            int count = 0;
            for (String s : _segments)
                if (!s.startsWith("{"))
                    count++;
            return count;
        }

        /** Segment by segment, any case; a {name} segment matches any one segment. */
        boolean matches(String[] path) {
            if (path.length != _segments.length)
                return false;
            for (int i = 0; i < path.length; i++)
                if (!_segments[i].startsWith("{") && !_segments[i].equalsIgnoreCase(path[i]))
                    return false;
            return true;
        }
    }

    private final DataStore _store;
    private final Tokens _tokens;
    private final String _applicationPath;
    private final List<Route> _routes = new ArrayList<>();
    private HttpServer _server;
    private ExecutorService _executor;

    private BackEndServer(DataStore store, String applicationPath) {
        _store = store;
        _applicationPath = applicationPath;
        _tokens = new Tokens(Integer.getInteger("stub.tokenLifetimeSeconds", store.tokenLifetimeSeconds()));
        LoginHandlers.register(this);
        PreloadHandlers.register(this);
        DashboardHandlers.register(this);
        RecordHandlers.register(this);
        MapHandlers.register(this);
        ReplicaHandlers.register(this);
        EditHandlers.register(this);
        DocumentHandlers.register(this);
        OfflineHandlers.register(this);
        LookupHandlers.register(this);
        ToolkitHandlers.register(this);
    }

    /** Starts on 127.0.0.1 at the given port (0 = a free port) with a fresh copy of the seed data. */
    public static BackEndServer start(int port) throws IOException {
        BackEndServer server = new BackEndServer(DataStore.fromClassPath(),
                System.getProperty("stub.appPath", DEFAULT_APPLICATION_PATH));
        server.listen(port);
        return server;
    }

    /** Starts at the port of the system property stub.port (unset or 0 = a free port). */
    public static BackEndServer start() throws IOException {
        return start(Integer.getInteger("stub.port", 0));
    }

    private void listen(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        _server.setExecutor(_executor);
        _server.createContext("/", this::dispatch);
        _server.start();
    }

    public void stop() {
        if (_server != null) {
            _server.stop(0);
            _executor.shutdownNow();
            _server = null;
        }
    }

    public int getPort() { return _server.getAddress().getPort(); }

    /** What a client puts in RestClientSettings.Host: "127.0.0.1:port". */
    public String getHost() { return "127.0.0.1:" + getPort(); }

    public String getApplicationPath() { return _applicationPath; }

    /** http://127.0.0.1:port/ApplicationPath/ */
    public String getBaseUrl() { return "http://" + getHost() + "/" + _applicationPath + "/"; }

    public DataStore getStore() { return _store; }

    public Tokens getTokens() { return _tokens; }

    /**
     * Adds a path below the application path (or, when it starts with "/", from the server's root, for the
     * GIS services the map setups name). Literal segments match in any case, {name} segments match
     * one segment (Call.pathParam), and empty segments are ignored, so "A/B/", "A/B" and "A//B" are one path.
     */
    public void route(String method, String path, boolean needsToken, Handler handler) {
        _routes.add(new Route(method, path, needsToken, handler));
    }

    private static String[] segments(String path) {
        List<String> list = new ArrayList<>();
        for (String s : path.split("/"))
            if (!s.isEmpty())
                list.add(s);
        return list.toArray(new String[0]);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String fullPath = exchange.getRequestURI().getPath();
        String[] all = segments(fullPath == null ? "" : fullPath);
        Call call = null;
        try {
            boolean fromRoot = all.length == 0 || !all[0].equalsIgnoreCase(_applicationPath);
            String[] path = new String[all.length - (fromRoot ? 0 : 1)];
            System.arraycopy(all, fromRoot ? 0 : 1, path, 0, path.length);
            call = new Call(exchange, String.join("/", path));

            Route route = find(path, exchange.getRequestMethod(), fromRoot);
            if (route == null) {
                boolean otherMethod = find(path, null, fromRoot) != null;
                throw new Call.Failure(otherMethod ? 405 : 404, (otherMethod ? "Method not allowed: " : "Not found: ") + call.path(), false);
            }
            for (int i = 0; i < path.length; i++)
                if (route._segments[i].startsWith("{"))
                    call.setPathParam(route._segments[i].substring(1, route._segments[i].length() - 1), path[i]);

            if (route._needsToken) {
                Tokens.Session session = _tokens.verify(call.header(TOKEN_HEADER));
                DataStore.User user = session == null ? null : _store.findUser(session.Initials);
                if (user == null || !user.Active)
                    throw new Call.Failure(401, "A valid token is required.", false);
                call._session = session;
                call._user = user;
            }
            route._handler.handle(call);
            if (!call.answered())
                throw new IllegalStateException("No answer from the handler of " + call.path());
        } catch (Call.Failure f) {
            answerFailure(call, f._status, f.getMessage(), f._withErrorBody);
        } catch (Exception e) {
            e.printStackTrace();
            answerFailure(call, 500, "Server error: " + e, true);
        }
    }

    private Route find(String[] path, String method, boolean fromRoot) {
        // The route with the most literal segments wins (the first added among equals), so a literal path wins
        // over a template that also matches, and "A/{id}/B" over "A/{id}/{child}".
        Route best = null;
        for (Route r : _routes)
            if (r._fromRoot == fromRoot && (method == null || r._method.equalsIgnoreCase(method)) && r.matches(path)
                    && (best == null || r.literals() > best.literals()))
                best = r;
        return best;
    }

    private static void answerFailure(Call call, int status, String description, boolean withErrorBody) throws IOException {
        if (call == null || call.answered())
            return;
        if (withErrorBody) {
            // The app reads an error body that names ApplicationErrorCode as {ApplicationErrorCode, Description}.
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("ApplicationErrorCode", status);
            error.put("Description", description);
            call.json(status, error);
        } else {
            call.text(status, description);
        }
    }

    /** Starts the server (port from args[0], else stub.port, else a free one) and blocks until killed. */
    public static void main(String[] args) throws Exception {
        BackEndServer server = args.length > 0 ? start(Integer.parseInt(args[0])) : start();
        System.out.println("Back-end stand-in listening at " + server.getBaseUrl());
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            stopped.countDown();
        }));
        stopped.await();
    }
}
