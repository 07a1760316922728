// Stand-in for the Supabase backend (auth, REST tables, storage) used by runs and tests; not part of the app.
// One JDK HttpServer on 127.0.0.1 with its state in memory, answering the requests SupabaseClient sends.
package com.selreno.mavs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SupabaseStandIn implements AutoCloseable {
    private static final String STORAGE = "/storage/v1/object/", REST = "/rest/v1/";
    private static SupabaseStandIn shared;

    private final HttpServer server;
    private final File storageDir;
    private final List<String> requestLog = new ArrayList<>();
    /** Sessions {user, current access token} by that access token and by every refresh token issued to them. */
    private final Map<String, Object[]> byAccess = new HashMap<>(), byRefresh = new HashMap<>();
    private JSONArray users;
    private JSONObject tables;
    private int issued;

    private SupabaseStandIn(JSONObject seed) throws Exception {
        storageDir = Files.createTempDirectory("supabase-storage").toFile();
        reset(seed);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // Started from a daemon thread, so the server's own thread is a daemon and does not keep the JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /** The one stand-in of this JVM/sandbox, seeded with SampleData; sets mavs.supabase.url to it. */
    public static synchronized SupabaseStandIn shared() {
        try {
            if (shared == null) shared = new SupabaseStandIn(SampleData.seed());
        } catch (Exception e) {
            throw new IllegalStateException("Could not start the Supabase stand-in", e);
        }
        System.setProperty("mavs.supabase.url", shared.url());
        return shared;
    }

    /** Replaces users, tables, issued tokens, stored objects and the request log with a fresh copy of seed. */
    public synchronized void reset(JSONObject seed) {
        try (Stream<Path> paths = Files.walk(storageDir.toPath())) {
            JSONObject copy = new JSONObject(seed.toString());
            users = copy.getJSONArray("users");
            tables = copy.getJSONObject("tables");
            paths.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(storageDir.toPath())).forEach(p -> p.toFile().delete());
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad seed", e);
        }
        byAccess.clear();
        byRefresh.clear();
        requestLog.clear();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public File storageDir() {
        return storageDir;
    }

    public synchronized JSONArray rows(String table) {
        try {
            return new JSONArray(tables.getJSONObject(table).getJSONArray("rows").toString());
        } catch (Exception e) {
            throw new IllegalArgumentException("No table " + table, e);
        }
    }

    /** One line per served request: "METHOD /path?query -> status". */
    public synchronized List<String> requestLog() {
        return new ArrayList<>(requestLog);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Object[] reply;
        synchronized (this) {
            try {
                reply = answer(method, path, query, exchange, body);
            } catch (Exception e) {
                reply = reply(400, "message", String.valueOf(e.getMessage()));
            }
            requestLog.add(method + " " + path + (query.isEmpty() ? "" : "?" + query) + " -> " + reply[0]);
        }
        byte[] bytes = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders((Integer) reply[0], bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object[] answer(String method, String path, String query, HttpExchange exchange, byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8), header = exchange.getRequestHeaders().getFirst("Authorization");
        if (method.equals("POST") && path.equals("/auth/v1/token")) return token(decode(query.replaceAll(".*grant_type=([^&]*).*", "$1")), new JSONObject(text));
        if (header == null || !header.startsWith("Bearer ") || !byAccess.containsKey(header.substring(7))) return reply(401, "message", "Invalid or expired JWT");
        // Only POST reaches storage. A PUT that replaces an object falls through to the table
        // lookup and gets 404, whereas Supabase storage accepts PUT for updates.
        if (method.equals("POST") && path.startsWith(STORAGE)) {
            return upload(path.substring(STORAGE.length()), "true".equals(exchange.getRequestHeaders().getFirst("x-upsert")), body);
        }
        String name = path.startsWith(REST) ? decode(path.substring(REST.length())) : "";
        JSONObject table = tables.optJSONObject(name);
        if (table == null) return reply(404, "message", "relation \"public." + name + "\" does not exist");
        if (method.equals("GET")) return select(name, table, query);
        // Every method other than GET inserts, so PATCH or DELETE on a table adds a row instead of
        // updating or deleting as PostgREST does. The body must be one JSON object, while
        // PostgREST also takes an array.
        return insert(name, table, new JSONObject(text), String.valueOf(exchange.getRequestHeaders().getFirst("Prefer")).contains("return=representation"));
    }

    /** grant_type=password checks the seeded users; refresh_token answers for a refresh token issued here. */
    private Object[] token(String grant, JSONObject body) throws Exception {
        Object[] session = grant.equals("refresh_token") ? byRefresh.get(body.optString("refresh_token")) : null;
        for (int i = 0; i < users.length() && grant.equals("password"); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.optString("email").equalsIgnoreCase(body.optString("email")) && user.optString("password").equals(body.optString("password"))) {
                session = new Object[]{new JSONObject().put("id", user.getString("id")).put("email", user.getString("email")), ""};
            }
        }
        if (session == null) {
            return reply(400, "error", "invalid_grant", "error_description", grant.equals("password") ? "Invalid login credentials" : "Invalid Refresh Token");
        }
        JSONObject user = (JSONObject) session[0];
        JSONObject claims = new JSONObject().put("sub", user.getString("id")).put("email", user.getString("email")).put("n", ++issued);
        // Refreshing revokes the session's previous access token at once, whereas a Supabase
        // access token stays valid until it expires.
        byAccess.remove(session[1]);
        // The third part is random text, not an HS256 signature.
        session[1] = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + base64(claims.toString()) + "." + base64(UUID.randomUUID().toString());
        String refreshToken = UUID.randomUUID().toString().replace("-", "");
        byAccess.put((String) session[1], session);
        byRefresh.put(refreshToken, session);
        return new Object[]{200, new JSONObject().put("access_token", session[1]).put("token_type", "bearer").put("expires_in", 3600)
                .put("refresh_token", refreshToken).put("user", user).toString()};
    }

    /** Filters col=eq.value and col=ilike.pattern (* is any text), then order=col.asc|desc, offset, limit and select=cols. */
    private Object[] select(String name, JSONObject table, String query) throws Exception {
        List<String> columns = new ArrayList<>(), select = columns, used = new ArrayList<>();
        for (int i = 0; i < table.getJSONArray("columns").length(); i++) columns.add(table.getJSONArray("columns").getString(i));
        List<String[]> filters = new ArrayList<>();
        String order = null;
        int limit = Integer.MAX_VALUE, offset = 0;
        for (String pair : query.isEmpty() ? new String[0] : query.split("&")) {
            String key = decode(pair.substring(0, pair.indexOf('='))), value = decode(pair.substring(pair.indexOf('=') + 1));
            if (key.equals("limit")) {
                limit = Integer.parseInt(value);
            } else if (key.equals("offset")) {
                offset = Integer.parseInt(value);
            } else if (key.equals("order")) {
                order = value;
                used.add(value.split("\\.")[0]);
            } else if (key.equals("select")) {
                select = value.equals("*") ? columns : Arrays.asList(value.split(","));
                used.addAll(select);
            } else {
                filters.add(new String[]{key, value});
                used.add(key);
            }
        }
        for (String column : used) {
            if (!columns.contains(column)) return reply(400, "code", "42703", "message", "column " + name + "." + column + " does not exist");
        }
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = table.getJSONArray("rows");
        for (int i = 0; i < all.length(); i++) {
            boolean keep = true;
            for (String[] filter : filters) keep &= matches(all.getJSONObject(i), filter[0], filter[1]);
            if (keep) rows.add(all.getJSONObject(i));
        }
        if (order != null) {
            String column = order.split("\\.")[0];
            int sign = order.endsWith(".desc") ? -1 : 1;
            rows.sort((a, b) -> sign * compare(a.opt(column), b.opt(column)));
        }
        JSONArray out = new JSONArray();
        for (int i = offset; i < rows.size() && i - offset < limit; i++) {
            JSONObject row = new JSONObject();
            for (String column : select) row.put(column, rows.get(i).has(column) ? rows.get(i).get(column) : JSONObject.NULL);
            out.put(row);
        }
        return new Object[]{200, out.toString()};
    }

    /** Values are compared by their text; nulls match nothing. */
    private static boolean matches(JSONObject row, String column, String condition) {
        // Because values are compared as text, eq.1.0 misses a stored 1, whereas PostgREST casts
        // the value to the column type.
        String value = row.isNull(column) ? null : String.valueOf(row.opt(column));
        if (condition.startsWith("eq.")) return condition.substring(3).equals(value);
        // Other operators that PostgREST supports, such as neq, gt, in or is, end here as a 400
        // reply.
        if (!condition.startsWith("ilike.")) throw new IllegalArgumentException("unsupported filter " + column + "=" + condition);
        String regex = Arrays.stream(condition.substring(6).split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
        return value != null && Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL).matcher(value).matches();
    }

    /** Nulls sort last (first when descending, as in Postgres); numbers by value, everything else by its text. */
    private static int compare(Object a, Object b) {
        boolean aNull = a == null || a == JSONObject.NULL, bNull = b == null || b == JSONObject.NULL;
        if (aNull || bNull) return Boolean.compare(aNull, bNull);
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** Adds id and created_at; client_uuid is unique. */
    private Object[] insert(String name, JSONObject table, JSONObject row, boolean representation) throws Exception {
        JSONArray rows = table.getJSONArray("rows");
        String clientUuid = row.optString("client_uuid", "");
        for (int i = 0; i < rows.length() && !clientUuid.isEmpty(); i++) {
            if (clientUuid.equals(rows.getJSONObject(i).optString("client_uuid"))) {
                return reply(409, "code", "23505", "message", "duplicate key value violates unique constraint \"" + name + "_client_uuid_key\"");
            }
        }
        if (!row.has("id")) row.put("id", UUID.randomUUID().toString());
        // Body keys are not checked against the table's columns, which PostgREST rejects. Any
        // created_at that is sent is overwritten, whereas a Postgres default applies only when no
        // value is given.
        rows.put(row.put("created_at", Instant.now().toString()));
        return new Object[]{201, representation ? new JSONArray().put(row).toString() : ""};
    }

    /** Writes the body to storageDir/bucket/path; an existing object is replaced only with x-upsert: true. */
    private Object[] upload(String rawKey, boolean upsert, byte[] body) throws Exception {
        String key = Arrays.stream(rawKey.split("/")).map(SupabaseStandIn::decode).collect(Collectors.joining("/"));
        File file = new File(storageDir, key);
        if (file.exists() && !upsert) return reply(409, "error", "Duplicate", "message", "The resource already exists");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        return reply(200, "Key", key);
    }

    private static Object[] reply(int status, String... keysAndValues) {
        Map<String, String> json = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) json.put(keysAndValues[i], keysAndValues[i + 1]);
        return new Object[]{status, new JSONObject(json).toString()};
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
