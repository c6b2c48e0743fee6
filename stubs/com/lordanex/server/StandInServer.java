// Stand-in for the app's own server (API and media hosts), which can't be had here: a small HTTP
// server on this machine with the accounts given to it. It serves /auth/login, /navdata/push,
// /chat/callbusy and /photo/NAME, and prints each request that it handled.
// Alone: java -cp target/classes:ANDROID_ALL_JAR com.lordanex.server.StandInServer PORT PHOTO_DIR LOGIN:PASSWORD...
package com.lordanex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Replies are JSON objects whose status is OK, BADLOGIN or AUTHREQ, except for photos and the
 * plain-text 404 and 400. A good login maps a fresh SID cookie to that login. Push and callbusy
 * answer AUTHREQ without a known SID, which dropSessions brings about. handle is synchronized, so
 * requests are handled one at a time.
 */
public class StandInServer {
    private final Map<String, String> accounts;
    private final File photoDir;
    private final Map<String, String> sessions = new HashMap<>();
    /** The points pushed under each login. */
    public final Map<String, List<JSONObject>> points = new HashMap<>();
    /** The logins that were told the line is busy. */
    public final List<String> busy = Collections.synchronizedList(new ArrayList<String>());
    /** Each request handled, as METHOD path?query. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    public StandInServer(Map<String, String> accounts, File photoDir) {
        this.accounts = accounts;
        this.photoDir = photoDir;
    }

    /** Starts on 127.0.0.1 at the port, or at a free one for 0; gives the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets every session, as the server does when they expire. */
    public synchronized void dropSessions() {
        sessions.clear();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String request = ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query);
        requests.add(request);
        System.out.println("server: " + request);
        try {
            Map<String, String> params = parseQuery(query);
            String login = sessionLogin(ex);
            if (path.startsWith("/photo/")) {
                File photo = new File(photoDir, path.substring("/photo/".length()));
                if (photoDir == null || !photo.isFile())
                    reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else // not image/*: under the JDK, URL.getContent() turns that into an AWT image, not a stream
                    reply(ex, 200, "application/octet-stream", Files.readAllBytes(photo.toPath()));
            } else if (path.equals("/auth/login")) {
                String password = accounts.get(params.get("login"));
                if (password != null && password.equals(params.get("password"))) {
                    String sid = UUID.randomUUID().toString();
                    sessions.put(sid, params.get("login"));
                    ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
                    json(ex, "OK");
                } else {
                    json(ex, "BADLOGIN");
                }
            } else if (login == null && (path.equals("/navdata/push") || path.equals("/chat/callbusy"))) {
                json(ex, "AUTHREQ");
            } else if (path.equals("/navdata/push")) {
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                List<JSONObject> kept = points.computeIfAbsent(login, k -> new ArrayList<>());
                // A body with a coords array adds each element as a point, while any other JSON
                // object is kept whole as one point.
                JSONArray coords = body.optJSONArray("coords");
                if (coords == null)
                    kept.add(body);
                else
                    for (int i = 0; i < coords.length(); i++)
                        kept.add(coords.getJSONObject(i));
                json(ex, "OK");
            } else if (path.equals("/chat/callbusy")) {
                busy.add(params.get("to"));
                System.out.println("server: " + params.get("to") + " told busy by " + login);
                json(ex, "OK");
            } else {
                reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Any failure, such as a body that is not JSON, answers 400 with the exception's text
            // instead of a status.
            reply(ex, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private String sessionLogin(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList()))
            for (String cookie : header.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("SID") && sessions.containsKey(kv[1]))
                    return sessions.get(kv[1]);
            }
        return null;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null)
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return params;
    }

    private static void json(HttpExchange ex, String status) throws Exception {
        reply(ex, 200, "application/json", new JSONObject().put("status", status).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> accounts = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] lp = args[i].split(":", 2);
            accounts.put(lp[0], lp[1]);
        }
        System.out.println("server at " + new StandInServer(accounts, new File(args[1])).start(Integer.parseInt(args[0])));
    }
}
