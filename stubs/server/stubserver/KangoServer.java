/*
 * Stand-in for the app's own REST backend, which can't be had here. A plain JDK HTTP server on
 * 127.0.0.1 that takes the POSTs of JSON that KangoUtils sends to apiBaseUrl + path and answers
 * JSON computed from the state it keeps in memory (see Store): code (0 for success), desc, the
 * type string the app compares, and the fields the app reads.
 *
 * Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.KangoServer -Dexec.args=8080
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class KangoServer {

    /** One request as an endpoint sees it: the path's parts after the endpoint name, the body, the caller. */
    public static class Call {
        public final String[] parts;
        public final JsonObject body;
        public final String rawBody;
        public final Store.User user;

        Call(String[] parts, JsonObject body, String rawBody, Store.User user) {
            this.parts = parts;
            this.body = body;
            this.rawBody = rawBody;
            this.user = user;
        }

        public String text(String name) {
            return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString().trim() : "";
        }

        public long pathId(int index) {
            return Long.parseLong(parts[index]);
        }
    }

    /** An endpoint: fills the reply (code 0 is preset) or throws Refusal. */
    public interface Endpoint {
        void handle(Call call, JsonObject reply) throws Refusal;
    }

    public static class Refusal extends Exception {
        final int code;

        public Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public final Store store = new Store();
    private final HttpServer http;
    private final Map<String, Endpoint> open = new LinkedHashMap<>();
    private final Map<String, Endpoint> signedIn = new LinkedHashMap<>();
    // Each area keeps its own records and registers its endpoints.
    public final Family family;
    public final Tasks tasks;
    public final Payments payments;
    public final Chats chats;
    public final Social social;
    public final Notices notices;

    public KangoServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/rest/", this::serve);
        Accounts.register(this);
        family = new Family(this);
        tasks = new Tasks(this);
        payments = new Payments(this);
        chats = new Chats(this);
        social = new Social(this);
        notices = new Notices(this);
    }

    /** Serves another path of this host (image uploads, place search) with its own handler. */
    public void context(String path, com.sun.net.httpserver.HttpHandler handler) {
        http.createContext(path, handler);
    }

    /** The base URL of another context of this host, e.g. base("/upload/image/"). */
    public String base(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** Routes path prefix (e.g. "login/v2") to an endpoint that anyone may call. */
    public void open(String prefix, Endpoint endpoint) {
        open.put(prefix, endpoint);
    }

    /** Routes path prefix to an endpoint that needs a live session (header DoneVille-session-id). */
    public void signedIn(String prefix, Endpoint endpoint) {
        signedIn.put(prefix, endpoint);
    }

    public static KangoServer start(int port) throws IOException {
        KangoServer server = new KangoServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL the app takes as its apiBaseUrl. */
    public String apiBaseUrl() {
        return "http://127.0.0.1:" + port() + "/rest/";
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/rest/".length());
        String raw;
        try (InputStream in = exchange.getRequestBody()) {
            raw = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.addProperty("desc", "OK");
        reply.addProperty("type", path);
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new Refusal(405, "Only POST is served");
            }
            answer(path, raw, exchange.getRequestHeaders().getFirst("DoneVille-session-id"), reply);
        } catch (Refusal refusal) {
            reply.addProperty("code", refusal.code);
            reply.addProperty("desc", refusal.getMessage());
        } catch (RuntimeException e) {
            reply.addProperty("code", 400);
            reply.addProperty("desc", "Bad request: " + e.getMessage());
        }
        // An endpoint that answers a top-level JSON array (postJsonArray) puts it in reply "array".
        byte[] bytes = (reply.has("array") && reply.get("code").getAsInt() == 0 ? reply.get("array") : reply)
                .toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void answer(String path, String raw, String sessionId, JsonObject reply) throws Refusal {
        JsonObject body = raw.trim().startsWith("{") ? JsonParser.parseString(raw).getAsJsonObject() : new JsonObject();
        synchronized (store) {
            for (Map.Entry<String, Endpoint> route : open.entrySet()) {
                if (matches(path, route.getKey())) {
                    route.getValue().handle(new Call(rest(path, route.getKey()), body, raw, null), reply);
                    return;
                }
            }
            for (Map.Entry<String, Endpoint> route : signedIn.entrySet()) {
                if (matches(path, route.getKey())) {
                    Store.User user = store.userBySession(sessionId);
                    if (user == null) {
                        throw new Refusal(401, "Your session has expired. Please sign in again.");
                    }
                    Call call = new Call(rest(path, route.getKey()), body, raw, user);
                    route.getValue().handle(call, reply);
                    return;
                }
            }
        }
        throw new Refusal(404, "Unknown request " + path);
    }

    private static boolean matches(String path, String prefix) {
        return path.equals(prefix) || path.startsWith(prefix + "/");
    }

    private static String[] rest(String path, String prefix) {
        String rest = path.substring(prefix.length());
        return rest.isEmpty() ? new String[0] : rest.substring(1).split("/");
    }

    /** Checks that the user id in the path is the caller's own. */
    public static void ownId(Call call, int index) throws Refusal {
        if (call.parts.length <= index || call.pathId(index) != call.user.id) {
            throw new Refusal(403, "This request is not for your account");
        }
    }

    public static void main(String[] args) throws Exception {
        KangoServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server on " + server.apiBaseUrl());
    }
}
