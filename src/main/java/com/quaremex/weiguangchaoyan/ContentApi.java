/*
 * Loads pages of posts from the site's /wp-json/wp/v2/posts endpoint and hands them to a Result
 * callback on the main thread. posts runs on the IO pool and first delivers any cached JSON for
 * the same category, page and query. Unless that copy is under 15 minutes old and force is false,
 * it then requests fresh JSON, stores it with a timestamp in SharedPreferences and delivers again.
 * own limits every post, cover and request URL to HTTPS on the two site hosts.
 */
package com.quaremex.weiguangchaoyan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContentApi {
    static final String SITE = "https://www.blog.example";
    static final ExecutorService IO = Executors.newFixedThreadPool(3);
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    final SharedPreferences cache;

    /**
     * more is true when a later delivery for the same request will follow.
     */
    interface Result { void done(List<Post> posts, boolean cached, String note, boolean more); }

    static final class Post {
        String title, excerpt, date, url, cover = ""; boolean locked;
        /**
         * Builds display fields from one post object: a missing title becomes 文章 (article), and
         * the date keeps its first ten characters after T is replaced by a space. A post whose
         * excerpt or content is flagged protected shows a fixed password-protected notice instead
         * of its excerpt, and ordinary excerpts lose their 阅读更多 (read more) text.
         */
        Post(JSONObject item) {
            cover = coverUrl(item);
            title = plain(item.optJSONObject("title") == null ? "文章" :
                    item.optJSONObject("title").optString("rendered"));
            url = item.optString("link"); date = item.optString("date").replace('T', ' ');
            if (date.length() > 10) date = date.substring(0, 10);
            JSONObject excerpt = item.optJSONObject("excerpt");
            JSONObject content = item.optJSONObject("content");
            locked = excerpt != null && excerpt.optBoolean("protected")
                    || content != null && content.optBoolean("protected");
            this.excerpt = locked ? "此内容受密码保护" : plain(excerpt == null
                    ? "" : excerpt.optString("rendered")).replace("阅读更多", "").trim();
        }
    }

    ContentApi(Context context) {
        cache = context.getSharedPreferences("content-cache", Context.MODE_PRIVATE);
    }
    /**
     * Tries the featured image's medium_large, medium and thumbnail sizes in that order, then the
     * original file; the first URL passing own wins, and an empty string means no usable cover.
     */
    static String coverUrl(JSONObject item) {
        JSONObject embedded = item.optJSONObject("_embedded");
        if (embedded == null) return "";
        JSONArray media = embedded.optJSONArray("wp:featuredmedia");
        JSONObject object = media == null ? null : media.optJSONObject(0);
        if (object == null) return "";
        JSONObject details = object.optJSONObject("media_details");
        JSONObject sizes = details == null ? null : details.optJSONObject("sizes");
        if (sizes != null) for (String size : new String[] {
                "medium_large", "medium", "thumbnail"
        }) {
            JSONObject sizeEntry = sizes.optJSONObject(size);
            String url = sizeEntry == null ? "" : sizeEntry.optString("source_url");
            if (own(url)) return url;
        }
        String original = object.optString("source_url");
        return own(original) ? original : "";
    }

    void posts(int category, int page, String query, boolean force, Result result) {
        // The key joins the three inputs, e.g. 3:2:cat for category 3, page 2, query cat; its
        // timestamp lives under the same key plus :time.
        String key = category + ":" + page + ":" + query;
        IO.execute(() -> {
            String raw = cache.getString(key, null); List<Post> cached = null;
            if (raw != null) try { cached = parse(raw); } catch (Exception bad) {
                // Unreadable cached data is discarded; the network result is used instead.
                cache.edit().remove(key).remove(key + ":time").apply();
            }
            // With no stored time getLong gives 0, so age is huge and the entry counts as stale; a
            // negative age from a clock change also counts as stale.
            long age = System.currentTimeMillis() - cache.getLong(key + ":time", 0);
            boolean fresh = age >= 0 && age < 15 * 60_000;
            if (cached != null) {
                // A stale or forced cached copy is shown at once with an updating note and more
                // set, because a network result always follows.
                deliver(result, cached, true, force || !fresh
                        ? "已显示缓存，正在更新…" : null, force || !fresh);
                if (!force && fresh) return;
            }
            try {
                String url = SITE + "/wp-json/wp/v2/posts?per_page=15&page=" + page
                        + "&_embed=wp:featuredmedia"
                        + "&_fields=id,title,excerpt,date,link,content.protected,_links,_embedded"
                        + (category > 0 ? "&categories=" + category : "")
                        + (query.isEmpty() ? "" : "&search=" + URLEncoder.encode(query, "UTF-8"));
                String json = request(url, null, null); List<Post> freshPosts = parse(json);
                // The JSON is stored only after it parsed, so a later cache read normally yields a
                // valid list.
                cache.edit().putString(key, json).putLong(key + ":time", System.currentTimeMillis()).apply();
                deliver(result, freshPosts, false, null, false);
            } catch (Exception error) {
                // On failure the cached list is kept with a failure note, or an empty list is sent
                // with a network hint when nothing was cached.
                deliver(result, cached == null ? new ArrayList<>() : cached, cached != null,
                        cached == null ? "暂时无法获取内容，请检查网络后重试。"
                                : "更新失败，已保留缓存 · 可稍后刷新", false);
            }
        });
    }

    /**
     * Throws on malformed JSON or a non-object element; posts whose link fails own are dropped
     * rather than failing the page.
     */
    static List<Post> parse(String json) throws Exception {
        List<Post> result = new ArrayList<>(); JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            Post post = new Post(array.getJSONObject(i));
            if (own(post.url)) result.add(post);
        }
        return result;
    }
    private void deliver(Result result, List<Post> posts, boolean cached, String note, boolean more) {
        MAIN.post(() -> result.done(posts, cached, note, more));
    }
    /**
     * Converts HTML to text and turns non-breaking spaces into ordinary spaces before trimming.
     */
    static String plain(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().replace('\u00a0', ' ').trim();
    }
    static boolean own(String url) {
        try {
            URI u = new URI(url);
            return "https".equalsIgnoreCase(u.getScheme()) && ("www.blog.example".equalsIgnoreCase(u.getHost())
                    || "blog.example".equalsIgnoreCase(u.getHost())) && u.getUserInfo() == null
                    && (u.getPort() == -1 || u.getPort() == 443);
        } catch (Exception e) { return false; }
    }
    /**
     * Sends a GET, or a JSON POST when body is non-null, with an optional bearer token, and
     * returns the body decoded as UTF-8. Redirects are not followed, so any status outside 200 to
     * 299, including 3xx, throws, and a body over 3 MiB raises an IOException.
     */
    static String request(String address, String body, String bearer) throws Exception {
        if (!own(address)) throw new IOException("不受支持的服务地址");
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(12_000); c.setReadTimeout(18_000);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("User-Agent", "Glimmer-Android/" + AppServices.VERSION_NAME);
        c.setRequestProperty("Accept", "application/json");
        try {
            if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
            if (body != null) {
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            try (InputStream input = c.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int n;
                while ((n = input.read(buffer)) != -1) {
                    if (out.size() + n > 3 * 1024 * 1024) throw new IOException("响应过大");
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally { c.disconnect(); }
    }
}
