/*
 * Stand-in for the app's backend (JDK only), for tests and local runs: one in-memory API served on four
 * localhost ports, the origin and three mirrors. Each port can be told to answer 502 or to refuse
 * connections, so the app's failover is real. It serves the profile, avatar, help, groups and release
 * calls that the app makes; every /api call but help needs "Authorization: Bearer <token>".
 *
 * Run: java stubs/server/stubserver/StubApiServer.java [token] [port...]   (defaults: demo-token 8080 8081 8082 8083)
 * Modes: POST /__stub/mode?port=8080&mode=502|refuse|ok on any running port.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class StubApiServer {
    private final String token;
    private final int[] ports;
    private final HttpServer[] servers;
    private final String[] modes;
    private final Map<String, Object> user = new LinkedHashMap<>();
    private String password = "secret";
    private byte[] avatar;
    private int avatarVersion;
    private final List<Map<String, Object>> groups = new ArrayList<>();
    private final Map<String, Map<String, Object>> joinable = new HashMap<>();
    private final Map<Long, List<Map<String, Object>>> members = new HashMap<>();
    private long nextGroupId = 100;
    private final byte[] apk = "stand-in APK of release 1.1.0".getBytes(StandardCharsets.UTF_8);

    /** Starts the API on the given ports (0 takes a free one); the first is the origin. */
    public StubApiServer(String token, int... ports) throws IOException {
        this.token = token;
        this.ports = ports.clone();
        this.servers = new HttpServer[ports.length];
        this.modes = new String[ports.length];
        for (int i = 0; i < ports.length; i++) {
            modes[i] = "ok";
            listen(i);
        }
        user.put("id", 1L);
        user.put("name", "Demo User");
        user.put("email", "demo@example.com");
        user.put("phone", "5551234");
        user.put("phone_country", "US");
        user.put("avatar_url", null);
        user.put("app_language", "en");
        user.put("preferred_currency", "USD");
        groups.add(group(1, "Family", 2, "owner", true));
        groups.add(group(2, "Work", 3, "member", false));
        joinable.put("AB12CD", group(3, "Hiking club", 4, "member", true));
        members.put(1L, List.of(member(11, "Anna", true, true), member(12, "Boris", false, false)));
    }

    public static void main(String[] args) throws IOException {
        String token = args.length > 0 ? args[0] : "demo-token";
        int[] ports = {8080, 8081, 8082, 8083};
        if (args.length > 1) {
            ports = new int[args.length - 1];
            for (int i = 1; i < args.length; i++) ports[i - 1] = Integer.parseInt(args[i]);
        }
        StubApiServer server = new StubApiServer(token, ports);
        System.out.println("api.bases=" + server.bases());
    }

    /** The bases, origin first, as the app's api.bases setting takes them. */
    public String bases() {
        StringBuilder sb = new StringBuilder();
        for (int port : ports) sb.append(sb.length() == 0 ? "" : ",").append("http://localhost:").append(port);
        return sb.toString();
    }

    /** "ok", "502" (every answer is a bad gateway) or "refuse" (nothing listens) for the port at [index]. */
    public synchronized void setMode(int index, String mode) throws IOException {
        if (mode.equals("refuse") && servers[index] != null) {
            servers[index].stop(0);
            servers[index] = null;
        }
        modes[index] = mode;
        if (!mode.equals("refuse") && servers[index] == null) listen(index);
    }

    public void stop() {
        for (HttpServer s : servers) if (s != null) s.stop(0);
    }

    private void listen(int index) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", ports[index]), 0);
        ports[index] = s.getAddress().getPort();
        s.createContext("/", ex -> {
            try {
                handle(index, ex);
            } catch (Exception e) {
                send(ex, 500, "application/json", json("message", "Server error: " + e, "code", "server_error"), null);
            }
        });
        s.start();
        servers[index] = s;
    }

    private String origin() {
        return "http://localhost:" + ports[0];
    }

    private synchronized void handle(int index, HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.equals("/__stub/mode")) {
            Map<String, String> q = query(uri.getRawQuery());
            int port = Integer.parseInt(q.get("port"));
            for (int i = 0; i < ports.length; i++) if (ports[i] == port) setMode(i, q.get("mode"));
            send(ex, 200, "application/json", "{\"ok\":true}", null);
            return;
        }
        if (modes[index].equals("502")) {
            send(ex, 502, "text/html", "<html>502 Bad Gateway</html>", null);
            return;
        }
        if (path.startsWith("/api/help/") && method.equals("GET")) {
            help(ex, path.substring("/api/help/".length()));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.equals("Bearer " + token)) {
            error(ex, 401, "Sign in first", "unauthorized");
            return;
        }
        Map<String, String> in = method.equals("POST") && path.equals("/api/profile/avatar") ? Map.of() : parse(new String(body, StandardCharsets.UTF_8));
        switch (method + " " + path) {
            case "GET /api/profile" -> sendUser(ex);
            case "PUT /api/profile" -> {
                if (in.get("password") != null) password = in.get("password");
                for (String k : new String[] {"name", "email", "phone", "phone_country"}) user.put(k, in.get(k));
                sendUser(ex);
            }
            case "DELETE /api/profile" -> {
                if (!password.equals(in.get("password"))) {
                    error(ex, 403, "Wrong password", "wrong_password");
                } else {
                    user.clear();
                    send(ex, 200, "application/json", "{\"ok\":true}", null);
                }
            }
            case "PUT /api/profile/language" -> {
                user.put("app_language", in.get("language"));
                sendUser(ex);
            }
            case "POST /api/profile/avatar" -> {
                avatar = multipartPart(body, ex.getRequestHeaders().getFirst("Content-Type"), "avatar");
                if (avatar == null) {
                    error(ex, 422, "No avatar part", "avatar_missing");
                    return;
                }
                user.put("avatar_url", origin() + "/files/avatar/1?v=" + (++avatarVersion));
                sendUser(ex);
            }
            case "DELETE /api/profile/avatar" -> {
                avatar = null;
                user.put("avatar_url", null);
                sendUser(ex);
            }
            case "GET /files/avatar/1" -> {
                if (avatar == null) error(ex, 404, "No avatar", "not_found");
                else send(ex, 200, "image/png", avatar, Map.of("X-File-Size", String.valueOf(avatar.length), "X-File-Md5", md5(avatar)));
            }
            case "GET /files/feedback/shot.png" -> send(ex, 200, "image/png", png(), null);
            case "GET /api/groups" -> {
                StringBuilder sb = new StringBuilder("{\"groups\":[");
                for (int i = 0; i < groups.size(); i++) sb.append(i == 0 ? "" : ",").append(obj(groups.get(i)));
                send(ex, 200, "application/json", sb.append("]}").toString(), null);
            }
            case "POST /api/groups" -> {
                String name = in.get("name") == null ? "" : in.get("name").trim();
                if (name.isEmpty()) {
                    error(ex, 422, "Enter a group name", "name_required");
                } else if (groups.stream().anyMatch(g -> name.equalsIgnoreCase((String) g.get("name")))) {
                    error(ex, 409, "A group with this name already exists", "group_exists");
                } else {
                    Map<String, Object> g = group(nextGroupId++, name, 1, "owner", true);
                    groups.add(g);
                    send(ex, 201, "application/json", "{\"group\":" + obj(g) + "}", null);
                }
            }
            case "POST /api/groups/join" -> {
                Map<String, Object> g = joinable.remove(in.get("code"));
                if (g == null) {
                    error(ex, 404, "No group has this code", "code_not_found");
                } else {
                    groups.add(g);
                    send(ex, 200, "application/json", "{\"group\":" + obj(g) + "}", null);
                }
            }
            case "GET /api/releases/latest" -> send(ex, 200, "application/json",
                "{\"release\":{\"version\":\"1.1.0\",\"notes\":\"Faster maps and fixes.\",\"file_url\":\"" + origin() + "/files/app-1.1.0.apk\"}}", null);
            case "GET /files/app-1.1.0.apk" -> send(ex, 200, "application/vnd.android.package-archive", apk, null);
            default -> {
                Matcher m = Pattern.compile("/api/groups/(\\d+)/members").matcher(path);
                if (method.equals("GET") && m.matches()) {
                    List<Map<String, Object>> list = members.getOrDefault(Long.parseLong(m.group(1)), List.of());
                    StringBuilder sb = new StringBuilder("{\"members\":[");
                    for (int i = 0; i < list.size(); i++) sb.append(i == 0 ? "" : ",").append(obj(list.get(i)));
                    send(ex, 200, "application/json", sb.append("]}").toString(), null);
                } else {
                    error(ex, 404, "Not found: " + method + " " + path, "not_found");
                }
            }
        }
    }

    private void help(HttpExchange ex, String tag) throws IOException {
        String doc = "{\"intro\":\"Help from the server (" + tag + ")\",\"topics\":[{\"id\":\"follow\",\"title\":\"Following\","
            + "\"paragraphs\":[\"Tap a member to follow them.\"],\"shots\":[\"" + origin() + "/files/feedback/shot.png\"]}]}";
        String etag = "\"" + md5(doc.getBytes(StandardCharsets.UTF_8)) + "\"";
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            ex.getResponseHeaders().set("ETag", etag);
            ex.sendResponseHeaders(304, -1);
            ex.close();
            return;
        }
        send(ex, 200, "application/json", doc, Map.of("ETag", etag));
    }

    private void sendUser(HttpExchange ex) throws IOException {
        if (user.isEmpty()) error(ex, 404, "Account deleted", "not_found");
        else send(ex, 200, "application/json", "{\"user\":" + obj(user) + "}", null);
    }

    private static Map<String, Object> group(long id, String name, int count, String role, boolean view) {
        Map<String, Object> g = new LinkedHashMap<>();
        g.put("id", id);
        g.put("name", name);
        g.put("member_count", count);
        g.put("role", role);
        g.put("view_allowed", view);
        return g;
    }

    private static Map<String, Object> member(long id, String name, boolean online, boolean view) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", name);
        m.put("avatar_url", null);
        m.put("is_online", online);
        m.put("view_allowed", view);
        return m;
    }

    private static void error(HttpExchange ex, int status, String message, String code) throws IOException {
        send(ex, status, "application/json", json("message", message, "code", code), null);
    }

    private static void send(HttpExchange ex, int status, String type, String body, Map<String, String> headers) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8), headers);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, Map<String, String> headers) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (headers != null) headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }

    private static String json(String... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return obj(m);
    }

    private static String obj(Map<String, Object> m) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : m.entrySet()) {
            Object v = e.getValue();
            // An unset field is left out, as the app reads a missing field as none.
            if (v == null) continue;
            if (sb.length() > 1) sb.append(',');
            sb.append(quote(e.getKey())).append(':');
            sb.append(v instanceof String s ? quote(s) : v.toString());
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    /** The string, number, boolean and null members of a flat JSON object (all that the app sends). */
    private static Map<String, String> parse(String json) {
        Map<String, String> out = new HashMap<>();
        Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(null)|([-\\w.]+))").matcher(json);
        while (m.find()) {
            if (m.group(3) != null) out.put(m.group(1), null);
            else out.put(m.group(1), m.group(2) != null ? m.group(2).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(4));
        }
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) out.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        return out;
    }

    /** The bytes of the multipart part called [name], or null. */
    private static byte[] multipartPart(byte[] body, String contentType, String name) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"" + name + "\"")) continue;
            String data = part.substring(headerEnd + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            return data.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) image.setRGB(x, y, 0x2E7D32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
