/*
 * Stand-in for the app's WordPress site (www.blog.example and blog.example), for tests and local runs.
 * It serves over HTTPS on 127.0.0.1:443 only what the app calls: the posts of posts.json through
 * /wp-json/wp/v2/posts, the files of uploads/ under /wp-content/uploads/, and the app service
 * /wp-json/glimmer/v1 (release from release.json, events, forget), keeping events in memory.
 * stubs/start makes its key store and update apk and runs it: java -cp lib/json.jar SiteStub.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteStub {
    static final String SITE = "https://www.blog.example";
    static final Path DIR = Path.of(System.getProperty("stub.dir", "."));
    static final Path UPLOADS = DIR.resolve("uploads").toAbsolutePath().normalize();
    static final Map<String, String> TOKENS = new HashMap<>();
    static final Map<String, Map<String, JSONObject>> EVENTS = new HashMap<>();
    static JSONArray posts;

    interface Handler { void handle(HttpExchange exchange) throws Exception; }

    public static void main(String[] args) throws Exception {
        posts = new JSONArray(Files.readString(DIR.resolve("posts.json")));
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("site.p12"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        route(server, "/wp-json/wp/v2/posts", SiteStub::posts);
        route(server, "/wp-content/uploads/", SiteStub::upload);
        route(server, "/wp-json/glimmer/v1/release", SiteStub::release);
        route(server, "/wp-json/glimmer/v1/events", SiteStub::events);
        route(server, "/wp-json/glimmer/v1/forget", SiteStub::forget);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("site stand-in on https://127.0.0.1:443");
    }

    static void route(HttpsServer server, String path, Handler handler) {
        server.createContext(path, exchange -> {
            try { handler.handle(exchange); }
            catch (Exception error) { error.printStackTrace(); json(exchange, 500, error("internal_error", 500)); }
            finally { exchange.close(); }
        });
    }

    // WordPress's list: filtered by categories and by every search word, newest first, in pages.
    static void posts(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        // per_page is used as given: WordPress rejects values outside 1 to 100 with a 400 error,
        // while 0 here throws in the division below and comes back as a 500.
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "10"));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        List<String> categories = query.containsKey("categories") ? List.of(query.get("categories").split(",")) : null;
        String[] words = query.getOrDefault("search", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            boolean match = categories == null;
            for (Object category : post.getJSONArray("categories")) match |= categories != null && categories.contains(category.toString());
            String text = (post.getString("title") + post.getString("excerpt") + post.getString("content")).toLowerCase(Locale.ROOT);
            for (String word : words) match &= text.contains(word);
            if (match) found.add(post);
        }
        found.sort(Comparator.comparing((JSONObject post) -> post.getString("date")).reversed());
        // With no matches, this stub reports one page and accepts only page 1, whereas WordPress
        // reports 0 pages and answers any page with an empty list.
        int pages = Math.max(1, (found.size() + perPage - 1) / perPage);
        if (page < 1 || page > pages) {
            json(exchange, 400, error("rest_post_invalid_page_number", 400));
            return;
        }
        JSONArray result = new JSONArray();
        for (JSONObject post : found.subList((page - 1) * perPage, Math.min(found.size(), page * perPage))) result.put(render(post));
        exchange.getResponseHeaders().set("X-WP-Total", String.valueOf(found.size()));
        exchange.getResponseHeaders().set("X-WP-TotalPages", String.valueOf(pages));
        json(exchange, 200, result.toString());
    }

    static JSONObject render(JSONObject post) {
        boolean locked = post.has("password");
        JSONObject result = new JSONObject().put("id", post.getInt("id")).put("date", post.getString("date"))
                .put("link", SITE + "/archives/" + post.getInt("id") + "/")
                .put("title", new JSONObject().put("rendered", post.getString("title")))
                .put("excerpt", new JSONObject().put("rendered", locked ? "" : "<p>" + post.getString("excerpt") + "</p>").put("protected", locked))
                .put("content", new JSONObject().put("protected", locked));
        // The featured image is embedded whenever a cover is set, while WordPress adds _embedded
        // only when the request asks for _embed.
        if (post.has("cover")) {
            String url = SITE + "/wp-content/uploads/" + post.getString("cover");
            JSONObject sizes = new JSONObject().put("medium", new JSONObject().put("source_url", url));
            JSONObject media = new JSONObject().put("source_url", url).put("media_details", new JSONObject().put("sizes", sizes));
            result.put("_embedded", new JSONObject().put("wp:featuredmedia", new JSONArray().put(media)));
        }
        return result;
    }

    static void upload(HttpExchange exchange) throws IOException {
        Path file = UPLOADS.resolve(exchange.getRequestURI().getPath().substring("/wp-content/uploads/".length())).normalize();
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        // Only .png and .apk files are served, and any other file under uploads/ gets a 404 here,
        // whereas a real site would serve it.
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".apk") ? "application/vnd.android.package-archive" : null;
        if (!file.startsWith(UPLOADS) || type == null || !Files.isRegularFile(file)) {
            json(exchange, 404, error("not_found", 404));
            return;
        }
        exchange.getResponseHeaders().set("Cache-Control", "public, max-age=604800");
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    // The release of release.json, with the size and SHA-256 of the file it names in uploads/.
    static void release(HttpExchange exchange) throws Exception {
        JSONObject release = new JSONObject(Files.readString(DIR.resolve("release.json")));
        String file = (String) release.remove("file");
        byte[] apk = Files.readAllBytes(UPLOADS.resolve(file));
        release.put("apkUrl", SITE + "/wp-content/uploads/" + file)
                .put("sizeBytes", apk.length)
                .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)));
        json(exchange, 200, release.toString());
    }

    static void events(HttpExchange exchange) throws IOException {
        JSONObject body = authorized(exchange);
        if (body == null) return;
        synchronized (EVENTS) {
            Map<String, JSONObject> kept = EVENTS.computeIfAbsent(body.getString("installationId"), id -> new LinkedHashMap<>());
            JSONArray events = body.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) kept.putIfAbsent(events.getJSONObject(i).getString("eventId"), events.getJSONObject(i));
        }
        json(exchange, 200, "{\"ok\":true}");
    }

    static void forget(HttpExchange exchange) throws IOException {
        JSONObject body = authorized(exchange);
        if (body == null) return;
        synchronized (EVENTS) { EVENTS.remove(body.getString("installationId")); }
        json(exchange, 200, "{\"ok\":true}");
    }

    // A POST whose bearer token is the one its installation used first; otherwise answers and gives null.
    static JSONObject authorized(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            json(exchange, 405, error("method_not_allowed", 405));
            return null;
        }
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String id = body.optString("installationId"), header = exchange.getRequestHeaders().getFirst("Authorization");
        boolean known;
        synchronized (TOKENS) {
            known = header != null && header.startsWith("Bearer ") && !id.isEmpty()
                    && TOKENS.computeIfAbsent(id, key -> header.substring(7)).equals(header.substring(7));
        }
        if (known) return body;
        json(exchange, 401, error("rest_forbidden", 401));
        return null;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) result.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    static String error(String code, int status) {
        return new JSONObject().put("code", code).put("data", new JSONObject().put("status", status)).toString();
    }

    static void json(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
